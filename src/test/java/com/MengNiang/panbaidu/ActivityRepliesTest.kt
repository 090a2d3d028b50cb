/*
 * Plays the user's part on the system screens and dialogs that MainActivity opens. Each test sends
 * a call, checks that it is still unanswered while the screen is up, then feeds a result back
 * through the shadow activity and checks the single answer. The two reply helpers take the next
 * activity started for a result, so every call that opens a screen must be followed by one reply.
 */
package com.MengNiang.panbaidu

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 1, 3, 4 and 7: answers that MainActivity gives once a system screen or dialog replies. */
@RunWith(RobolectricTestRunner::class)
class ActivityRepliesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a freshly launched activity
     * with no pending Results.
     */
    private val activity = launch()
    private val screens = shadowOf(activity)

    /**
     * This takes the pending request off the shadow's queue, so each screen can be replied to only
     * once.
     */
    private fun replyFromScreen(resultCode: Int, data: Intent? = null) =
        screens.receiveResult(screens.nextStartedActivityForResult.intent, resultCode, data)

    private fun replyFromDialog(grant: Boolean) {
        // Under Robolectric a permission request shows up as an activity started for a result, so
        // the dialog's answer comes back through receiveResult with RESULT_OK.
        val dialog = screens.nextStartedActivityForResult.intent
        screens.receiveResult(dialog, RESULT_OK, activity.permissionReply(dialog, grant))
    }

    @Test
    fun pickDirectoryAnswersThePickedTreeOrNullWhenCancelled() {
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")
        val picked = activity.send("directory_picker", "pickDirectory")
        // Nothing is answered yet, because the answer waits for the picker's reply.
        assertTrue(picked.answers.isEmpty())
        replyFromScreen(RESULT_OK, Intent().setData(tree))
        assertEquals(tree.toString(), picked.value)
        // The persisted permission shows that takePersistableUriPermission ran for the picked
        // tree.
        assertEquals(listOf(tree), activity.contentResolver.persistedUriPermissions.map { it.uri })
        assertNull(activity.directoryResult)

        val cancelled = activity.send("directory_picker", "pickDirectory")
        replyFromScreen(RESULT_CANCELED)
        // A cancelled pick is a success carrying null, not an error.
        assertEquals("success" to null, cancelled.answers.single())
    }

    @Test
    fun batteryExemptionIsAnsweredWithItsStateAfterTheSettingsScreen() {
        assertEquals(false, activity.send("permissions", "checkBatteryOptimization").value)
        val declined = activity.send("permissions", "requestBatteryOptimizationWhitelist")
        // peek leaves the request queued, so replyFromScreen can still take it.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screens.peekNextStartedActivityForResult().intent.action)
        replyFromScreen(RESULT_CANCELED)
        assertEquals(false, declined.value)

        val allowed = activity.send("permissions", "requestBatteryOptimizationWhitelist")
        // Setting the exemption before replying stands in for the user allowing it on the screen;
        // the answer reads this state rather than the resultCode.
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        replyFromScreen(RESULT_OK)
        assertEquals(true, allowed.value)
        assertEquals(true, activity.send("permissions", "requestBatteryOptimizationWhitelist").value)
        // Once the app is exempt, the request answers true at once and starts no settings screen.
        assertNull("no screen once exempt", screens.nextStartedActivityForResult)
    }

    @Test
    fun notificationPermissionIsAnsweredFromTheDialog() {
        assertEquals(false, activity.send("permissions", "checkNotificationPermission").value)
        val denied = activity.send("permissions", "requestNotificationPermission")
        replyFromDialog(false)
        assertEquals(false, denied.value)

        val granted = activity.send("permissions", "requestNotificationPermission")
        replyFromDialog(true)
        assertEquals(true, granted.value)
        assertEquals(true, activity.send("permissions", "checkNotificationPermission").value)
        // Once granted, the request answers at once, since send returns only after the looper has
        // idled.
        assertEquals(true, activity.send("permissions", "requestNotificationPermission").value)
    }

    @Test
    fun foldersOpenInTheFileManagerWhenOneIsInstalled() {
        val folder = mapOf("path" to File(Environment.getExternalStorageDirectory(), "Download").path)
        // With no file manager installed, both methods answer false rather than an error.
        assertEquals(false, activity.send("file_operations", "openSystemFileManager", folder).value)
        assertEquals(false, activity.send("file_operations", "openFolder", folder).value)

        // An activity whose filter has ACTION_VIEW and the directory MIME type is what
        // resolveActivity needs to find.
        activity.install("com.example.files", Intent.ACTION_VIEW, DocumentsContract.Document.MIME_TYPE_DIR)
        assertEquals(true, activity.send("file_operations", "openSystemFileManager", folder).value)
        val opened = screens.nextStartedActivity
        // The colon in the document id "primary:Download" is encoded as %3A in the URI.
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload", opened.data.toString())
        assertEquals(true, activity.send("file_operations", "openFolder", folder).value)
        assertEquals(opened.data, screens.nextStartedActivity.data)
    }
}

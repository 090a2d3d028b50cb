/*
 * Checks that every channel is registered, and the methods the handler answers directly on the
 * main thread. These are app lookups, opening files through the file provider, deletion,
 * brightness, environment checks and argument checks. deleteFile goes through sendToWorker, which
 * waits for an answer from another thread and checks it arrives on the main thread. Apps and
 * intent handlers are faked with install before a call is expected to find them.
 */
package com.MengNiang.panbaidu

import android.content.Intent
import android.os.Environment
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 0, 2, 6, 8, 10 and 11, and the handler's own error answers, through MainActivity's channels. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val activity = launch()

    @Test
    fun startRegistersEveryChannelWithItsHandler() {
        // The names registered on the messenger, in order, must be exactly CHANNELS.
        assertEquals(MainActivity.CHANNELS, activity.flutterEngine!!.dartExecutor.binaryMessenger.channels.toList())
        // Each channel answers its own methods and leaves the others' names alone.
        assertEquals("success", activity.send("app_checker", "isAppInstalled", mapOf("packageName" to "x")).code)
        // A name no channel knows is answered notImplemented on every channel.
        MainActivity.CHANNELS.forEach { assertEquals("notImplemented", activity.send(it, "isAppInstalledX").code) }
        // A method of another channel is not answered by brightness either, which shows each
        // handler answers only its own kind's methods.
        assertEquals("notImplemented", activity.send("brightness", "isAppInstalled").code)
    }

    @Test
    fun isAppInstalled() {
        // With no action given, the package is only known to the package manager; no activity is
        // added for it.
        activity.install("com.example.reader")
        assertEquals(true, activity.send("app_checker", "isAppInstalled", mapOf("packageName" to "com.example.reader")).value)
        assertEquals(false, activity.send("app_checker", "isAppInstalled", mapOf("packageName" to "com.example.missing")).value)
    }

    @Test
    fun openFileWithChooserOffersTheFileThroughTheProvider() {
        val file = File(Environment.getExternalStorageDirectory(), "movie.mkv").apply { writeText("data") }
        val open = mapOf("path" to file.path, "mimeType" to "video/x-matroska")
        // Before any viewer is installed the chooser is not started, and the call answers false.
        assertEquals("no app views it", false, activity.send("file_operations", "openFileWithChooser", open).value)

        activity.install("com.example.player", Intent.ACTION_VIEW, "video/*")
        assertEquals(true, activity.send("file_operations", "openFileWithChooser", open).value)
        // The started activity is a chooser; the view intent it offers is carried in EXTRA_INTENT.
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // A file under external storage is offered as a content URI on the app's file provider
        // authority, under the "external" root, with its path relative to that root.
        assertEquals("content://com.MengNiang.panbaidu.fileprovider/external/movie.mkv", view.data.toString())
        assertEquals("video/x-matroska", view.type)

        val outside = File.createTempFile("outside", ".mkv").apply { deleteOnExit() }
        // A file outside the provider's folders and a file that does not exist are both answered
        // false, not an error.
        assertEquals(false, activity.send("file_operations", "openFileWithChooser", mapOf("path" to outside.path)).value)
        assertEquals(false, activity.send("file_operations", "openFileWithChooser", mapOf("path" to "${file.path}.missing")).value)
    }

    @Test
    fun deleteFile() {
        val file = File(activity.filesDir, "done.bin").apply { writeText("data") }
        assertEquals(true, activity.sendToWorker("file_operations", "deleteFile", mapOf("path" to file.path)).value)
        assertFalse(file.exists())
        // Deleting a file that is already gone answers false.
        assertEquals(false, activity.sendToWorker("file_operations", "deleteFile", mapOf("path" to file.path)).value)
    }

    @Test
    fun brightnessIsClampedAndFallsBackToTheSystemSetting() {
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        // With no window brightness set, the system setting is read and scaled, so 51 out of 255
        // gives 0.2.
        assertEquals(0.2, activity.send("brightness", "getBrightness").value as Double, 1e-6)

        // 1.7 is clamped to 1.0, both on the window attributes and in the value getBrightness
        // reads back.
        assertEquals(true, activity.send("brightness", "setBrightness", mapOf("brightness" to 1.7)).value)
        assertEquals(1.0f, activity.window.attributes.screenBrightness)
        assertEquals(1.0, activity.send("brightness", "getBrightness").value)
        activity.send("brightness", "setBrightness", mapOf("brightness" to -0.2))
        // A negative value is clamped to 0.0.
        assertEquals(0.0, activity.send("brightness", "getBrightness").value)
    }

    @Test
    fun environmentChecks() {
        fun check(method: String) = activity.send("security_check", method).value as Map<*, *>
        // A clean device reports not rooted, with an empty info list.
        assertEquals(mapOf("isRooted" to false, "rootInfo" to emptyList<String>()), check("checkRoot"))
        assertEquals(false, check("checkSuspiciousApps")["hasSuspiciousApps"])
        // Installing two packages that the checks look for turns them on; the root check names its
        // package with a "Root app: " prefix.
        activity.install("eu.chainfire.supersu")
        activity.install("com.guoshi.httpcanary")
        assertEquals(listOf("Root app: eu.chainfire.supersu"), check("checkRoot")["rootInfo"])
        assertEquals(listOf("com.guoshi.httpcanary"), check("checkSuspiciousApps")["suspiciousApps"])

        assertEquals(mapOf("hasDebugger" to false, "debugInfo" to emptyList<String>()), check("checkDebugger"))
        // Only the keys are checked here, not the VPN values.
        assertTrue(check("checkVPN").keys.containsAll(listOf("hasVPN", "vpnInfo")))
        // The proxy is read from the http.proxyHost and http.proxyPort system properties and
        // reported as "host:port". They are cleared in finally so later tests do not see a proxy.
        System.setProperty("http.proxyHost", "proxy.test")
        System.setProperty("http.proxyPort", "8080")
        try {
            assertEquals(mapOf("hasProxy" to true, "proxyInfo" to mapOf("system_proxy" to "proxy.test:8080")), check("checkProxy"))
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
    }

    @Test
    fun missingArgumentsAreRefused() {
        // Each method called with no arguments must be refused with INVALID_ARGUMENT; the method
        // name is the assertion's message, so a failure shows which call it was.
        listOf(
            "app_checker" to "isAppInstalled", "file_operations" to "openFileWithChooser",
            "file_operations" to "openFolder", "file_operations" to "openSystemFileManager",
            "file_operations" to "deleteFile", "command_executor" to "exec", "brightness" to "setBrightness",
        ).forEach { (channel, method) -> assertEquals(method, "INVALID_ARGUMENT", activity.send(channel, method).code) }
    }
}

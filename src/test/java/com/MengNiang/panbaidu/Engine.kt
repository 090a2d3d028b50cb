package com.MengNiang.panbaidu

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the engine's side gets back for one call: every answer given, in order; a call must get exactly one. */
class Answer(private val onAnswer: (Answer) -> Unit = {}) : MethodChannel.Result {
    val answers = mutableListOf<Pair<String, Any?>>()

    /** "success", the error's code, or "notImplemented". */
    val code get() = answers.single().first

    /** The success value, or the error's message. */
    val value get() = answers.single().second

    override fun success(result: Any?) = add("success", result)

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = add(errorCode, errorMessage)

    override fun notImplemented() = add("notImplemented", null)

    private fun add(code: String, value: Any?) {
        answers += code to value
        onAnswer(this)
    }
}

/**
 * Starts the app as the device does. FileProvider keeps each authority's folders in a static cache, which
 * would still hold an earlier test's sandbox folders; a device's never change, so the cache starts empty.
 */
fun launch(): MainActivity {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Sends a call as the engine does, through the messenger that MainActivity registered its channels on. */
fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any?>? = null, answer: Answer = Answer()): Answer {
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), answer)
    idle()
    return answer
}

/** Sends a call that a worker thread answers and waits for its answer, which comes through the main looper. */
fun MainActivity.sendToWorker(channel: String, method: String, arguments: Map<String, Any?>): Answer {
    var onMainThread = false
    val answer = send(channel, method, arguments, Answer { onMainThread = Looper.getMainLooper().isCurrentThread })
    answer.await()
    assertTrue("answered on the main thread", onMainThread)
    return answer
}

/** Runs the main looper, through which an answer from another thread comes, until it comes, [done] holds or 20 s pass. */
fun Answer.await(done: () -> Boolean = { false }) {
    val deadline = System.currentTimeMillis() + 20_000
    while (answers.isEmpty() && !done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        idle()
    }
}

/** Installs an app on the device; given an action and a MIME type, one of its activities handles them. */
fun MainActivity.install(packageName: String, action: String? = null, type: String? = null) {
    val packages = shadowOf(packageManager)
    packages.installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = ApplicationInfo().also { a -> a.packageName = packageName } })
    if (action != null) {
        val component = ComponentName(packageName, "$packageName.Main")
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(action, type).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
}

/** The permission dialog's reply to [dialog], as the device sends it: every permission asked for granted, or denied. */
fun MainActivity.permissionReply(dialog: Intent, grant: Boolean): Intent {
    val names = dialog.getStringArrayExtra(PERMISSION_NAMES)!!
    if (grant) shadowOf(application).grantPermissions(*names)
    val state = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    return Intent().putExtra(PERMISSION_NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { state })
}

private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

/** A notification as a person reads it: title, text, then the progress bar's percent and "ongoing" where shown. */
fun Notification.describe() = with(extras) {
    val progress = if (getInt(Notification.EXTRA_PROGRESS_MAX) > 0) ", ${getInt(Notification.EXTRA_PROGRESS)}%" else ""
    "${getCharSequence(Notification.EXTRA_TITLE)}: ${getCharSequence(Notification.EXTRA_TEXT)}$progress" +
        if (flags and Notification.FLAG_ONGOING_EVENT != 0) ", ongoing" else ""
}

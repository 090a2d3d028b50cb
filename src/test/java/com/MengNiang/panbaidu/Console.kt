package com.MengNiang.panbaidu

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import java.io.File

/**
 * The app's start here: launches MainActivity under Robolectric, then plays the engine's and the device's
 * part from the calls file named by -Dcalls, a line each ('#' starts a comment):
 *   <channel> <method> [JSON arguments]       a call from the engine; its answer is printed when it comes
 *   reply ok [URI] | reply cancel             the result of the screen last started for a result (ok on the
 *                                             battery settings screen exempts the app)
 *   permission grant | permission deny        the answer to the open permission dialog
 *   install <package> [<action> <MIME type>]  an app on the device, whose activity handles that intent
 * $FILES stands for the app's files folder. Each activity the app starts is printed; each service it starts is run, and its notifications printed.
 * A plain test run leaves it out: its name matches none of surefire's patterns.
 */
@RunWith(RobolectricTestRunner::class)
class Console {
    private val activity = launch()
    private val device = shadowOf(activity)
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0
    private var forResult: ShadowActivity.IntentForResult? = null
    private var shown = ""

    @Test
    fun run() {
        println("channels: ${activity.flutterEngine!!.dartExecutor.binaryMessenger.channels}")
        File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { raw ->
            val line = raw.replace("\$FILES", activity.filesDir.path)
            println("> $line")
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "reply" -> reply(words[1] == "ok") { words.getOrNull(2)?.let { Intent().setData(Uri.parse(it)) } }
                "permission" -> reply(true) { activity.permissionReply(it, words[1] == "grant") }
                "install" -> activity.install(words[1], words.getOrNull(2), words.getOrNull(3))
                else -> call(words[0], words[1], line.split(Regex("\\s+"), 3).getOrNull(2))
            }
            playDevice()
        }
    }

    private fun call(channel: String, method: String, json: String?) {
        val answer = Answer { println("  $channel.$method -> ${it.answers.last().let { (code, value) -> "$code: $value" }}") }
        activity.send(channel, method, json?.let { plain(JSONObject(it)) as Map<String, Any?> }, answer)
        // An answer that waits for a screen or a dialog comes with a later line.
        answer.await(::waitsForUser)
    }

    private fun waitsForUser() = device.peekNextStartedActivityForResult() != null

    private fun plain(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
        is JSONArray -> List(json.length()) { plain(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }

    /** The result of the screen last started for a result, with the data that [data] makes for its intent. */
    private fun reply(ok: Boolean, data: (Intent) -> Intent?) {
        val request = forResult ?: return println("  no screen waits for a result")
        forResult = null
        if (ok && request.intent.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
            shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        }
        device.receiveResult(request.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data(request.intent))
    }

    /** The device's part: prints what the app started, runs its services (one instance a class) and shows notifications. */
    @Suppress("UNCHECKED_CAST")
    private fun playDevice() {
        idle()
        device.nextStartedActivityForResult?.let { forResult = it }
        generateSequence { device.nextStartedActivity }.forEach { println("  activity started: $it") }
        generateSequence { shadowOf(activity.application).nextStartedService }.forEach { intent ->
            println("  service started: $intent")
            val name = intent.component!!.className
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(service.get()).isStoppedBySelf) {
                services.remove(name)!!.destroy()
                println("  service stopped: $name")
            }
        }
        val now = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.joinToString { it.describe() }
        if (now != shown) println("  notifications: [$now]")
        shown = now
    }
}

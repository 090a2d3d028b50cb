package com.MengNiang.panbaidu

import android.app.Notification
import android.app.NotificationManager
import app.platform.channel.NotificationChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Job 5: the download service's notification appears, changes and goes away through the channel. */
@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    private val activity = launch()
    private val manager = activity.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)
    private var service: ServiceController<DownloadForegroundService>? = null

    /** Sends the call, then runs the service with the intent it started, keeping one instance as the device does. */
    private fun deliver(method: String, arguments: Map<String, Any?>? = null) {
        assertEquals(true, activity.send("foreground_service", method, arguments).value)
        val intent = shadowOf(activity.application).nextStartedService
        service = (service ?: Robolectric.buildService(DownloadForegroundService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
    }

    private fun shown() = notifications.allNotifications.single().let {
        listOf(it.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), it.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
            if (it.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) it.extras.getInt(Notification.EXTRA_PROGRESS) else -1, it.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun notificationAppearsChangesAndGoesAway() {
        deliver("startForegroundService")
        assertNotNull(manager.getNotificationChannel(NotificationChannels.DOWNLOAD_CHANNEL_ID))
        assertEquals(DownloadForegroundService.NOTIFICATION_ID, shadowOf(service!!.get()).lastForegroundNotificationId)
        assertEquals(listOf("下载助手", "下载服务运行中", -1, false), shown())

        deliver("updateNotification", mapOf("title" to "movie.mkv", "content" to "2.1 MB/s", "progress" to 42, "hasActiveDownloads" to true))
        assertEquals(listOf("movie.mkv", "2.1 MB/s", 42, true), shown())
        deliver("updateNotification", mapOf("title" to "movie.mkv", "progress" to -1))
        assertEquals(listOf("movie.mkv", "下载服务运行中", -1, false), shown())

        deliver("stopForegroundService")
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }
}

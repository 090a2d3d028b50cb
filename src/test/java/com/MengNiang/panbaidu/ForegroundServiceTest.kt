/*
 * Follows the download notification through the foreground_service channel. Each call must answer
 * true and start DownloadForegroundService with an intent; the test then runs that intent on one
 * service instance, as the device would. The checks read the single posted notification through
 * describe() after start, after two updates and after stop.
 */
package com.MengNiang.panbaidu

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
    /**
     * Kept across deliver calls, so the first call creates the instance and later ones reuse it.
     */
    private var service: ServiceController<DownloadForegroundService>? = null

    /** Sends the call, then runs the service with the intent it started, keeping one instance as the device does. */
    private fun deliver(method: String, arguments: Map<String, Any?>? = null) {
        assertEquals(true, activity.send("foreground_service", method, arguments).value)
        val intent = shadowOf(activity.application).nextStartedService
        // The service is created only on the first delivery; later deliveries pass their intent to
        // the same instance.
        service = (service ?: Robolectric.buildService(DownloadForegroundService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
    }

    /**
     * single() fails when more than one notification is posted, or none at all.
     */
    private fun shown() = notifications.allNotifications.single().describe()

    @Test
    fun notificationAppearsChangesAndGoesAway() {
        deliver("startForegroundService")
        // The channel has to exist by now, since the notification is posted on it.
        assertNotNull(manager.getNotificationChannel(NotificationChannels.DOWNLOAD_CHANNEL_ID))
        assertEquals(DownloadForegroundService.NOTIFICATION_ID, shadowOf(service!!.get()).lastForegroundNotificationId)
        assertEquals("下载助手: 下载服务运行中", shown())

        // A progress of 42 lies within 0 to 100, so a bar is shown; hasActiveDownloads true makes
        // the notification ongoing.
        deliver("updateNotification", mapOf("title" to "movie.mkv", "content" to "2.1 MB/s", "progress" to 42, "hasActiveDownloads" to true))
        assertEquals("movie.mkv: 2.1 MB/s, 42%, ongoing", shown())
        deliver("updateNotification", mapOf("title" to "movie.mkv", "progress" to -1))
        // Progress -1 shows no bar, and without hasActiveDownloads the notification is no longer
        // ongoing.
        assertEquals("movie.mkv: 下载服务运行中", shown())

        deliver("stopForegroundService")
        assertTrue(notifications.allNotifications.isEmpty())
        // Stopping both removes the notification and stops the service by itself.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }
}

package app.platform.channel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

/** The app's notification channel, made before the download service is started in the foreground (API 26+). */
object NotificationChannels {
    const val DOWNLOAD_CHANNEL_ID = "download_service"

    fun startForegroundService(context: Context, intent: Intent) {
        val channel = NotificationChannel(DOWNLOAD_CHANNEL_ID, "下载服务", NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        context.startForegroundService(intent)
    }
}

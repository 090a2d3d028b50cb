package com.MengNiang.panbaidu

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.platform.channel.NotificationChannels

/**
 * Keeps downloads running in the foreground. START_SERVICE enters the foreground with the app's notification;
 * UPDATE_NOTIFICATION shows the intent's title, content and progress (0 to 100 a bar, -1 none), and the
 * notification can be swiped away only while hasActiveDownloads is false; STOP_SERVICE leaves the foreground,
 * removes the notification and stops the service.
 */
class DownloadForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START_SERVICE" -> startForeground(NOTIFICATION_ID, notification("下载助手", "下载服务运行中", -1, false))

            "UPDATE_NOTIFICATION" -> getSystemService(NotificationManager::class.java)!!.notify(
                NOTIFICATION_ID,
                notification(
                    intent.getStringExtra("title"),
                    intent.getStringExtra("content"),
                    intent.getIntExtra("progress", -1),
                    intent.getBooleanExtra("hasActiveDownloads", false),
                ),
            )

            "STOP_SERVICE" -> {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun notification(title: String?, content: String?, progress: Int, hasActiveDownloads: Boolean) =
        NotificationCompat.Builder(this, NotificationChannels.DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(content)
            .setOngoing(hasActiveDownloads)
            .setOnlyAlertOnce(true)
            .apply { if (progress in 0..100) setProgress(100, progress, false) }
            .build()

    companion object {
        const val NOTIFICATION_ID = 1
    }
}

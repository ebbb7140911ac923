/*
 * Runs an Android started service that moves itself into the foreground on START_ACTION and leaves
 * it on STOP_ACTION. onCreate caches the NotificationManager that channel creation later needs. On
 * start, a low-importance channel is registered on Android O and later, then a notification on it
 * is handed to startForeground.
 */
package com.weltabex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class MyService : Service() {

    companion object {
        const val START_ACTION = "my.service.start.action"
        const val STOP_ACTION = "my.service.stop.action"
        const val NOTIFICATION_CHANNEL = "my.service.notification.channel.id"
        const val NOTIFICATION_ID = 101
    }

    private lateinit var notificationManager: NotificationManager

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Null intents, missing actions and unknown actions are ignored; START_STICKY lets the system
     * recreate the service after it is killed, which may call this again with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.action?.let {
            when (it) {
                START_ACTION -> genChannelWithNotification()
                // This removes the notification and stops the service.
                STOP_ACTION -> {
                    stopForeground(true)
                    stopSelf()
                }
            }
        }
        return START_STICKY
    }

    /**
     * The channel is created first because on Android O and later a notification needs an existing
     * channel.
     */
    private fun genChannelWithNotification() {
        generateNotificationChannel()
        makeNotificationWithShow()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun generateNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val myChannel = NotificationChannel(NOTIFICATION_CHANNEL, "MyChannel", NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(myChannel)
        }
    }

    private fun makeNotificationWithShow() {
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("title")
                .setContentText("content").build()

        // Repeated starts reuse ID 101, so they replace one notification rather than adding more.
        startForeground(NOTIFICATION_ID, notification)
    }

}

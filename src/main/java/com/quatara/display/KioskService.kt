/*
 * Runs as a foreground service that works to keep the player on screen. onCreate sets up the
 * notification channel, builds an ongoing notification and promotes the service to the foreground,
 * using a typed start on API 34+. onStartCommand asks the system to restart the service if it is
 * killed, and onTaskRemoved starts SplashActivity again when the app's task is removed. Binding is
 * not supported.
 */
package com.quatara.display

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat

/**
 * Foreground service that keeps the player alive in kiosk mode.
 *
 *   1. Displays a minimal "running" notification.
 *   2. Returns START_STICKY so the system restarts it if it is killed.
 *   3. Relaunches the player when the task is removed from recents.
 */
class KioskService : Service() {

    companion object {
        private const val TAG = "QuataraKiosk"
        private const val CHANNEL_ID = "quatara_kiosk_channel"
        /**
         * startForeground requires a non-zero id, and this id also identifies the ongoing
         * notification.
         */
        private const val NOTIFICATION_ID = 1001
    }

    override fun onCreate() {
        super.onCreate()
        // On API 26+ a channel must exist before a notification on it is posted, so it is created
        // before the foreground call.
        createNotificationChannel()
        val notification = buildNotification()
        // From API 34, the type passed must be declared for this service in the manifest, or the
        // foreground start throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ (API 34): start as a typed foreground service.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * The intent is ignored and may be null on a sticky restart. Foreground setup happens in
     * onCreate, which runs again when the system recreates the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY: system restarts the service if it is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Relaunch the player when the task is swiped away from recents.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.w(TAG, "Task removed — relaunching player")
        relaunchPlayer()
    }

    private fun relaunchPlayer() {
        // NEW_TASK is needed to start an activity from a Service context, and CLEAR_TOP finishes
        // anything above an existing SplashActivity in its task.
        val launch = Intent(this, SplashActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(launch)
    }

    // =========================================================================
    // Notification helpers
    // =========================================================================

    private fun buildNotification(): Notification {
        // Tapping the notification opens PlayerActivity. FLAG_IMMUTABLE is needed on API 31+, and
        // request code 0 with UPDATE_CURRENT reuses the same PendingIntent on each build.
        val launchIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, PlayerActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Quatara Player")
                .setContentText("Digital signage is running")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(launchIntent)
                .setOngoing(true)
                .build()
        } else {
            // Below API 26 the constructor without a channel is used, and
            // createNotificationChannel does nothing.
            @Suppress("DEPRECATION")
            Notification.Builder(this)
                .setContentTitle("Quatara Player")
                .setContentText("Digital signage is running")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(launchIntent)
                .setOngoing(true)
                .build()
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Kiosk Mode",
                NotificationManager.IMPORTANCE_LOW // Low = no sound/heads-up
            ).apply {
                description = "Keeps Quatara Player alive on signage screens"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            // Creating a channel with an id that already exists does not add a second one, so each
            // onCreate can call this without duplicating the channel.
            manager.createNotificationChannel(channel)
        }
    }
}

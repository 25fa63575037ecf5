package com.dalvatec.wirebot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * Foreground service that keeps the Wire automation running in the background.
 *
 * What this does:
 *  - runs as a ForegroundService with an ongoing notification
 *  - acquires a PARTIAL_WAKE_LOCK for the duration of the service (uses
 *    setReferenceCounted(false) + a 6h safety cap)
 *  - exposes start/stop entry points
 */
class BotService : Service() {

    companion object {
        private const val CHANNEL_ID = "wirebot_service"
        private const val NOTIF_ID = 1

        // Safety cap on the wake lock so it cannot become a permanent battery drain if
        // something ever forgets to stop the service.
        private const val WAKE_LOCK_CAP_MS = 6L * 60 * 60 * 1000L

        fun start(ctx: Context) {
            val intent = Intent(ctx, BotService::class.java)
            // From API 26, a service started this way must call startForeground soon or the system
            // stops it; onCreate does that before any other work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, BotService::class.java))
        }
    }

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // On API 26+ the channel must exist before the notification built next is posted with its
        // id.
        createChannel()
        val notif = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The service type passed on API 29+ must be one declared for this service, or
            // startForeground throws.
            startForeground(NOTIF_ID, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notif)
        }
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WireBot::BotWakeLock")
        // Non-counted, so the repeated acquire calls in onStartCommand do not stack up, and the
        // single release in onDestroy frees the lock.
        wl.setReferenceCounted(false)
        // 6 * 60 * 60 * 1000 = 21,600,000 ms; after that the lock lapses on its own even if the
        // service is still running.
        wl.acquire(WAKE_LOCK_CAP_MS)
        wakeLock = wl
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-acquire on each start, which also restarts the safety cap
        wakeLock?.acquire(WAKE_LOCK_CAP_MS)
        // START_NOT_STICKY: tell the system not to auto-restart the service if it gets killed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The timeout may already have released the lock, and releasing a lock that is not held
        // throws, hence the isHeld check.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Wire Bot",
            NotificationManager.IMPORTANCE_LOW  // LOW = silent, no sound or vibration
        ).apply { description = "Keeps the Wire automation running in the background" }
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID)
        else
            @Suppress("DEPRECATION") Notification.Builder(this)
        return builder
            .setContentTitle("Wire Bot running")
            .setContentText("Automation active — keep the app open or backgrounded.")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
    }
}

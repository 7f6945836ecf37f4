package com.pellario.client

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log

/**
 * Doze-safe heartbeat через AlarmManager.
 *
 * Каждые 2 мин будит процесс и, пока VPN запущен, делает лёгкий probe
 * Rust Core (запрос версии ядра). Keepalive не делает reconnect.
 * Если VPN не запущен, alarm отменяется.
 */
class KeepaliveAlarmReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PellarioKeepalive"
        private const val ACTION = "com.pellario.client.KEEPALIVE_ALARM"
        private const val WAKELOCK_TAG = "pellario:keepalive"
        private const val WAKELOCK_TIMEOUT_MS = 10_000L // 10 сек max
        /** 2 мин. */
        private const val INTERVAL_MS = 2 * 60_000L

        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = makePendingIntent(context)
            // Отменяем предыдущий и ставим новый (idempotent).
            am.cancel(pi)
            // setExactAndAllowWhileIdle срабатывает и в Doze.
            am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + INTERVAL_MS,
                pi
            )
            Log.d(TAG, "Keepalive alarm scheduled (120s)")
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(makePendingIntent(context))
            Log.d(TAG, "Keepalive alarm cancelled")
        }

        private fun makePendingIntent(context: Context): PendingIntent {
            val i = Intent(context, KeepaliveAlarmReceiver::class.java).apply {
                action = ACTION
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            return PendingIntent.getBroadcast(context, 0, i, flags)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION) return
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG)
        // Отпускается по таймауту.
        wl.acquire(WAKELOCK_TIMEOUT_MS)
        try {
            if (MimoVpnService.isRunning()) {
                Log.d(TAG, "Keepalive alarm fired — VPN active, triggering keepalive")
                // Запрос версии ядра — дешёвый probe живости Rust Core,
                // который не трогает туннель.
                try {
                    val v = MimoBridge.getCoreVersion()
                    Log.d(TAG, "Keepalive: Rust Core probed successfully (v=$v)")
                } catch (e: Exception) {
                    Log.w(TAG, "Keepalive: failed to probe Rust Core: ${e.message}")
                }
            } else {
                Log.d(TAG, "Keepalive alarm fired — VPN not running, cancelling alarm")
                cancel(context)
            }
        } finally {
            // Перепланируем, только пока VPN запущен.
            if (MimoVpnService.isRunning()) {
                schedule(context)
            }
        }
    }

}

/*
 * Starts MimoVpnService with the saved VpnConfig after the device boots or this app's package is
 * replaced. It does so only if the auto_connect flag is true and a non-blank config is stored in
 * the mimo_adb preferences.
 */
package com.pellario.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Starts MimoVpnService automatically after boot or after the app package is
 * replaced, provided auto-connect is enabled and a stored config exists.
 *
 * Config JSON is read from SharedPreferences "mimo_adb" / "last_config_json".
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only boot completion and replacement of this app's own package go past this check.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        Log.d(TAG, "BootReceiver: ${intent.action}")

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // auto_connect is read with a false default, so a device where it was never written never
        // auto-connects.
        if (!prefs.getBoolean(KEY_AUTO_CONNECT, false)) {
            Log.d(TAG, "BootReceiver: auto-connect disabled — skipping")
            return
        }

        // This is the same preference file and key that AdbCommandReceiver's set_profile and
        // import_profile write.
        val configJson = prefs.getString(KEY_LAST_CONFIG, null)
        if (configJson.isNullOrBlank()) {
            Log.d(TAG, "BootReceiver: no stored config — skipping auto-connect")
            return
        }

        Log.i(TAG, "BootReceiver: auto-connect enabled, starting VPN service")
        try {
            val svcIntent = Intent(context, MimoVpnService::class.java).apply {
                action = "com.pellario.client.CONNECT"
                // Unlike the adb connect path, no routing_mode extra is sent and VPN permission is
                // not checked first.
                putExtra("config_json", configJson)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startForegroundService(svcIntent)
        } catch (e: Exception) {
            Log.e(TAG, "BootReceiver: failed to start VPN service: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG             = "PellarioVPN"
        /**
         * These values are duplicated from AdbCommandReceiver rather than shared, and both copies
         * must stay identical.
         */
        private const val PREFS_NAME      = "mimo_adb"
        private const val KEY_LAST_CONFIG = "last_config_json"
        private const val KEY_AUTO_CONNECT = "auto_connect"
    }
}

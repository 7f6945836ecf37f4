package com.pellario.client

import android.content.Context
import android.provider.Settings
import android.util.Log
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Compute a stable device_id.
 *
 * Formula:
 *   device_id = HMAC-SHA256(key = "pellario-device-v1", message = ANDROID_ID)[0:16 bytes]
 *
 * Output: 32 lowercase hex characters (no colons).
 */
object DeviceIdHelper {
    private const val TAG         = "PellarioDeviceId"
    private const val HMAC_ALGORITHM = "HmacSHA256"
    private const val HMAC_KEY    = "pellario-device-v1"

    /**
     * Returns 32-char lowercase hex device_id.
     */
    fun compute(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: run {
            Log.w(TAG, "ANDROID_ID unavailable — using fallback")
            "unknown-android-device"
        }

        return try {
            hmacSha256First16(androidId, HMAC_KEY)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to compute device_id: ${e.message}")
            // Fallback: hex hashCode of androidId, padded to 8 chars and repeated to 32
            androidId.hashCode().toLong().and(0xFFFFFFFFL).toString(16)
                .padStart(8, '0').repeat(4)
        }
    }

    private fun hmacSha256First16(data: String, key: String): String {
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), HMAC_ALGORITHM))
        val digest = mac.doFinal(data.toByteArray(Charsets.UTF_8))
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }
}

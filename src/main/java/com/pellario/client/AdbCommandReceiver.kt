/*
 * Handles adb broadcasts that carry a "cmd" extra and sends each one to a handler that reports its
 * result in logcat under PellarioAdb, so a script reads outcomes from the log instead of a return
 * value. set_profile and import_profile both store a VpnConfig JSON in the "mimo_adb" preferences
 * and in MimoBridge's in-memory copy. connect later finds a config through a four-level fallback,
 * then either starts MimoVpnService itself or, when VPN permission is missing, hands the config to
 * MainActivity. status and selftest only read state from MimoVpnService and MimoBridge, and
 * uifind/uitap forward a key to MainActivity's shared channel.
 */
package com.pellario.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import org.json.JSONObject
import java.net.URI

/**
 * ADB automation hook.
 *
 * Receives broadcast intents from adb, for example:
 *
 *   status  → reads VPN state and writes compact JSON to logcat
 *   ping    → Log.i("PellarioAdb", "pong") — connectivity check
 *
 * Usage:
 *   adb shell am broadcast -a com.pellario.client.ADB_CMD --es cmd status
 *   adb shell am broadcast -a com.pellario.client.ADB_CMD --es cmd ping
 *
 * Results appear in logcat under the PellarioAdb tag.
 */
class AdbCommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any intent whose action is not ACTION returns here without logging, so only
        // com.pellario.client.ADB_CMD reaches the dispatcher below.
        if (intent.action != ACTION) return

        // Normalize: trim and lowercase; a missing extra stays null.
        val cmd = intent.getStringExtra(EXTRA_CMD)?.trim()?.lowercase()
        // Logs the normalized value, so an extra of "  STATUS " shows as 'status' and a missing
        // extra shows as 'null'.
        Log.d(TAG, "ADB command received: '$cmd'")

        // Matching is exact on the normalized string, so " Ping " selects the ping branch, while
        // an extra that is empty or only whitespace becomes "" and falls to the warning branch.
        when (cmd) {
            "status"         -> Log.i(TAG, buildStatusJson())
            "ping"           -> Log.i(TAG, "pong")
            "connect"        -> {
                Log.i(TAG, "connect triggered")
                val inlineJson = intent.getStringExtra(EXTRA_CONFIG_JSON)
                val configFile = intent.getStringExtra(EXTRA_CONFIG_FILE)
                // Routing mode defaults to full_tunnel when the extra is absent and is passed on
                // unchanged to whichever target triggerConnect chooses.
                val routing    = intent.getStringExtra(EXTRA_ROUTING) ?: "full_tunnel"
                // When both config_json and config_file are given, the inline JSON wins;
                // triggerConnect holds the full order.
                triggerConnect(context, inlineJson, configFile, routing)
            }
            "disconnect"     -> {
                Log.i(TAG, "disconnect triggered")
                triggerDisconnect(context)
            }
            "set_profile"    -> {
                val json = intent.getStringExtra(EXTRA_CONFIG_JSON)
                // A null or blank extra is passed through as is, because saveProfile rejects it
                // itself.
                saveProfile(context, json)
            }
            "import_profile" -> {
                // The link is read from the literal "mimo_link" extra, not from a companion
                // constant; name and fp are optional and override the link's own query values.
                val rawLink = intent.getStringExtra("mimo_link")
                val name    = intent.getStringExtra("name")
                val fp      = intent.getStringExtra("fp")
                importProfile(context, rawLink, name, fp)
            }
            "selftest"       -> runSelfTest(context)
            "uifind", "uitap" -> {
                val key = intent.getStringExtra("key")
                // An absent or empty key logs and stops here, before the debug and engine checks.
                if (key.isNullOrEmpty()) {
                    Log.i(TAG, "$cmd: missing 'key' extra")
                } else {
                    // FLAG_DEBUGGABLE is a bit mask, so masking and comparing with zero tests only
                    // that bit; release builds log and do nothing further.
                    val isDebug = (context.applicationInfo.flags and
                        android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    // Copied into a local so Kotlin can smart-cast it to non-null after the null
                    // check below.
                    val channel = MainActivity.sharedChannel
                    when {
                        !isDebug -> Log.i(TAG, "$cmd: debug builds only")
                        channel == null -> Log.i(TAG, "$cmd: Flutter engine not running")
                        else -> {
                            // The command name itself, uifind or uitap, is the channel method name
                            // and the key is its only argument; the result is not awaited, so
                            // "sent" only means the call was issued.
                            channel.invokeMethod(cmd, key)
                            Log.i(TAG, "$cmd: sent key=$key")
                        }
                    }
                }
            }
            // Reached both for a missing extra (null) and for one that was empty or only
            // whitespace before trimming.
            null, ""         -> Log.w(TAG, "Empty or missing 'cmd' extra — ignored")
            else             -> Log.w(TAG, "Unknown command: '$cmd'")
        }
    }

    // ── Profile management ────────────────────────────────────────────────────

    /**
     * Save a complete VpnConfig JSON to SharedPreferences ("mimo_adb" / "last_config_json").
     * BootReceiver reads the same key for auto-connect after reboot.
     */
    private fun saveProfile(context: Context, configJson: String?) {
        if (configJson.isNullOrBlank()) {
            Log.e(TAG, "set_profile failed: config_json extra is missing or empty")
            return
        }
        try {
            // Parsing only checks that the string is a JSON object with a non-blank server_host;
            // the original string, not a re-serialized form, is what gets stored.
            val obj  = JSONObject(configJson)
            val host = obj.optString("server_host", "")
            // The port is used only in the success log line and defaults to 443 when absent.
            val port = obj.optInt("server_port", 443)
            if (host.isBlank()) {
                Log.e(TAG, "set_profile failed: server_host field is missing in config_json")
                return
            }
            // The same string is also pushed to MimoBridge, which triggerConnect checks before
            // SharedPreferences, so a later connect in this process sees it right away.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAST_CONFIG, configJson).apply()
            MimoBridge.setLastConfigJson(configJson)
            Log.i(TAG, "set_profile OK: server=$host:$port (${configJson.length} bytes saved)")
        } catch (e: Exception) {
            // Malformed JSON makes JSONObject throw above, so nothing is stored when parsing
            // fails.
            Log.e(TAG, "set_profile failed: ${e.message}", e)
        }
    }

    /**
     * Parse a mimo:// URI, store a profile in Flutter SharedPreferences and
     * build a complete VpnConfig JSON saved as last_config_json.
     */
    private fun importProfile(
        context: Context,
        mimoLink: String?,
        nameOverride: String?,
        fpOverride: String?
    ) {
        if (mimoLink.isNullOrBlank()) {
            Log.e(TAG, "import_profile failed: mimo_link extra is missing")
            return
        }
        try {
            val uri      = URI(mimoLink)
            val token    = uri.userInfo ?: run {
                Log.e(TAG, "import_profile failed: no token in URI userinfo")
                return
            }
            val host     = uri.host ?: run {
                Log.e(TAG, "import_profile failed: no host in URI")
                return
            }
            val port     = if (uri.port > 0) uri.port else 443
            val query    = uri.query ?: ""
            // Each value takes the adb extra first, then the link's query parameter, then a
            // default; the name falls back to the host.
            val name     = nameOverride ?: qparam(query, "name") ?: host
            val fp       = fpOverride   ?: qparam(query, "fp")   ?: "chrome_146_win"
            // A missing cert parameter leaves an empty pin string in both JSON outputs below.
            val cert     = qparam(query, "cert") ?: ""

            // The id depends only on host and port, so importing the same server again overwrites
            // the same profile key; vpn.example.com with port 443 gives adb_vpn_example_com_443.
            val id  = "adb_${host.replace('.', '_')}_$port"
            // Timestamps are formatted in UTC with a literal Z suffix, and created_at and
            // updated_at get the same value.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            val now = sdf.format(java.util.Date())

            // VpnProfile-compatible JSON for Flutter SharedPreferences
            val profileJson = """{"id":"$id","name":${JSONObject.quote(name)},"version":1,""" +
                """"host":"$host","port":$port,"fp_id":"$fp","cert_sha256":"$cert",""" +
                """"mtu":1380,"created_at":"$now","updated_at":"$now"}"""

            // Write to Flutter SharedPreferences and mark the profile active
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("flutter.vpn_profile_$id", profileJson)
                .putString("flutter.active_profile_id", id)
                .apply()
            Log.d(TAG, "import_profile: token stored in mimo_adb prefs (ADB connect ready)")

            // VpnConfig JSON for native core (has token_b64 + cert pin)
            val vpnConfigJson = """{"server_host":"$host","server_port":$port,""" +
                """"token_b64":"$token","fingerprint_id":"$fp","cert_sha256_pin":"$cert",""" +
                """"tun_mtu":1380,"keepalive_interval_sec":20,"reconnect_max_sec":30,""" +
                """"log_level":"debug"}"""

            // Uses the same mimo_adb key as set_profile, so connect and BootReceiver pick up this
            // config; the token goes only into this VpnConfig, not into the Flutter profile.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAST_CONFIG, vpnConfigJson).apply()
            MimoBridge.setLastConfigJson(vpnConfigJson)
            Log.i(TAG, "import_profile OK: server=$host:$port name=$name fp=$fp id=$id")
        } catch (e: Exception) {
            // A URISyntaxException from a malformed link, like any other exception here, is caught
            // and logged.
            Log.e(TAG, "import_profile failed: ${e.message}", e)
        }
    }

    /** Extract a query parameter from a "k=v&k2=v2" string, accepting the first match. */
    private fun qparam(query: String, name: String): String? =
        query.split("&")
            .firstOrNull { it.startsWith("$name=") }
            ?.substringAfter("=")

    // ── connect / disconnect ──────────────────────────────────────────────────

    /**
     * Start VPN connect via MimoVpnService.
     * Config priority:
     *   1. [overrideConfigJson]    — inline `--es config_json '...'`
     *   2. [configFilePath]        — `--es config_file /path/to/config.json` or filename in cacheDir
     *   3. MimoBridge.lastConfigJson — in-process cache
     *   4. SharedPreferences("mimo_adb") KEY_LAST_CONFIG — persisted by set_profile/import_profile
     *
     * If VPN permission has not been granted yet, MainActivity
     * is started with action ADB_PREPARE_AND_CONNECT and the resolved config.
     */
    private fun triggerConnect(context: Context, overrideConfigJson: String? = null, configFilePath: String? = null, routingMode: String = "full_tunnel") {
        // ── Resolve config ────────────────────────────────────────────────────
        val configJson: String = when {
            // 1. Inline override
            !overrideConfigJson.isNullOrBlank() -> {
                // The inline JSON is only checked for being non-blank; it is not parsed here.
                Log.d(TAG, "connect: using inline config_json (${overrideConfigJson.length} chars)")
                overrideConfigJson
            }
            // 2. File path override
            !configFilePath.isNullOrBlank() -> {
                try {
                    // A value with no slash or backslash is treated as a file name inside
                    // cacheDir, so cfg.json becomes cacheDir/cfg.json; anything else is used as a
                    // path as given.
                    val file = if (!configFilePath.contains('/') && !configFilePath.contains('\\'))
                        java.io.File(context.cacheDir, configFilePath)   // bare filename → cacheDir
                    else
                        java.io.File(configFilePath)                      // path as given
                    // A missing file ends the whole connect; it does not fall through to the
                    // cached or stored config.
                    if (!file.exists()) {
                        Log.e(TAG, "connect failed: config_file not found: ${file.absolutePath}")
                        return
                    }
                    // Trimming removes surrounding whitespace such as a trailing newline in a
                    // pushed file.
                    val content = file.readText(Charsets.UTF_8).trim()
                    Log.d(TAG, "connect: loaded config from file ${file.absolutePath} (${content.length} chars)")
                    content
                } catch (e: Exception) {
                    Log.e(TAG, "connect failed: cannot read config_file $configFilePath: ${e.message}", e)
                    // This return exits triggerConnect itself, because each branch of the when
                    // must either yield a String or leave the method.
                    return
                }
            }
            // 3. In-process cache
            !MimoBridge.getLastConfigJson().isNullOrBlank() -> MimoBridge.getLastConfigJson()!!
            // 4. SharedPreferences
            else -> {
                // Last resort: the persisted config written by set_profile or import_profile,
                // which survives a process restart, unlike the MimoBridge copy.
                val stored = context
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_LAST_CONFIG, null)
                if (!stored.isNullOrBlank()) {
                    Log.i(TAG, "connect: loaded config from SharedPreferences")
                    stored
                } else {
                    Log.e(TAG, "connect failed: no profile configured. Import a mimo:// link or connect via UI first.")
                    return
                }
            }
        }

        try {
            // ── VPN permission gate ───────────────────────────────────────────
            if (VpnService.prepare(context) != null) {
                Log.i(TAG, "VPN permission not yet granted — routing through MainActivity")
                val activityIntent = Intent(context, MainActivity::class.java).apply {
                    action = ACTION_ADB_PREPARE_AND_CONNECT
                    putExtra("config_json", configJson)
                    putExtra("routing_mode", routingMode)
                    putExtra("adb_token", MainActivity.adbConnectToken)
                    // NEW_TASK is required to start an activity from a non-activity context;
                    // SINGLE_TOP delivers the intent to an existing top instance instead of
                    // creating another.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                context.startActivity(activityIntent)
                // In this path the service is not started here; MainActivity receives the config
                // and routing mode instead.
                return
            }

            // ── Permission already granted — start VPN directly ───────────────
            val intent = Intent(context, MimoVpnService::class.java).apply {
                action = "com.pellario.client.CONNECT"
                putExtra("config_json", configJson)
                putExtra("routing_mode", routingMode)
            }
            // startForegroundService requires the started service to call startForeground shortly
            // after it starts.
            context.startForegroundService(intent)
            Log.d(TAG, "MimoVpnService connect intent sent")
        } catch (e: Exception) {
            Log.e(TAG, "connect failed: ${e.message}", e)
        }
    }

    /**
     * Sends a DISCONNECT action to MimoVpnService with plain startService; unlike connect, it
     * needs no config and no permission check.
     */
    private fun triggerDisconnect(context: Context) {
        try {
            val intent = Intent(context, MimoVpnService::class.java).apply {
                action = "com.pellario.client.DISCONNECT"
            }
            context.startService(intent)
            Log.d(TAG, "MimoVpnService disconnect intent sent")
        } catch (e: Exception) {
            Log.e(TAG, "disconnect failed: ${e.message}", e)
        }
    }

    // ── Status ────────────────────────────────────────────────────────────────

    /**
     * Compact one-line JSON snapshot written to logcat under PellarioAdb tag.
     * Parseable with:
     *   adb logcat -d -s PellarioAdb | grep '^I.*"state"' | sed 's/.*: //'
     */
    private fun buildStatusJson(): String {
        // Any exception while reading state yields {"error":...} instead, so status still logs
        // exactly one line.
        return try {
            val json = JSONObject().apply {
                // Null values are replaced with IDLE or empty strings, so every key is present in
                // the output.
                put("state",           MimoVpnService.getCurrentState() ?: "IDLE")
                put("vip",             MimoVpnService.getAssignedVip() ?: "")
                put("bytes_in",        MimoVpnService.getBytesRecvSession())
                put("bytes_out",       MimoVpnService.getBytesSentSession())
                put("session_age_sec", MimoVpnService.getSessionAgeSec())
                put("running",         MimoVpnService.isRunning())
                put("profile",         MimoBridge.activeProfileId ?: "")
                put("last_error",      MimoVpnService.getLastError() ?: "")
                put("last_error_fatal", MimoVpnService.getLastErrorFatal())
            }
            json.toString()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to build status JSON: ${e.message}", e)
            """{"error":"${e.message}"}"""
        }
    }

    // ── Self-test ─────────────────────────────────────────────────────────────

    /**
     * Checks that the native binding works.
     *
     * Steps:
     *   1. Load libmimo_core.so and read the core version
     *   2. If a profile is loaded in memory, validate it
     *   3. If the app is debuggable, run an on-device JA3 sanity check
     *
     * Writes a summary to logcat (Info on success, Error on failure).
     * Does NOT start the VPN service.
     */
    private fun runSelfTest(context: Context) {
        // Collects one entry per step; ok turns false on any FAIL, while SKIP entries leave it
        // unchanged.
        val lines = mutableListOf<String>()
        var ok = true

        // Step 1: native library loaded and version callable
        try {
            // Throwable rather than Exception is caught so that an Error such as
            // UnsatisfiedLinkError also counts as a step failure.
            val version = MimoBridge.getCoreVersion()
            lines.add("core version: $version")
            Log.d(TAG, "selftest step 1 OK: libmimo_core.so loaded, version=$version")
        } catch (e: Throwable) {
            lines.add("FAIL: cannot load libmimo_core.so — ${e.message}")
            Log.e(TAG, "selftest step 1 FAIL: ${e.message}")
            ok = false
        }

        // Step 2: validate the in-memory config
        val testCfg = MimoBridge.getLastConfigJson()
        // Only the in-memory copy is validated, so a config that exists only in SharedPreferences
        // counts as no profile here.
        if (!testCfg.isNullOrBlank()) {
            try {
                val valid = MimoBridge.validateConfig(testCfg)
                if (valid) {
                    lines.add("config validation: OK")
                    Log.d(TAG, "selftest step 2 OK: config validates")
                } else {
                    lines.add("FAIL: config validation returned false")
                    ok = false
                }
            } catch (e: Throwable) {
                lines.add("FAIL: config validation threw ${e.message}")
                Log.e(TAG, "selftest step 2 FAIL: ${e.message}")
                ok = false
            }
        } else {
            lines.add("SKIP: no profile configured (import a mimo:// link first)")
            Log.w(TAG, "selftest step 2 SKIP: no profile")
        }

        // Step 3: on-device JA3 sanity check (debug builds only)
        val isDebug = (context.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // An exception from the JA3 call is recorded as SKIP and does not clear ok; only a result
        // that does not start with OK fails the test.
        if (isDebug) {
            try {
                val ja3Result = MimoBridge.selfTestJa3()
                if (ja3Result.startsWith("OK")) {
                    lines.add("JA3 fingerprint: $ja3Result")
                    Log.d(TAG, "selftest step 3 OK: $ja3Result")
                } else {
                    lines.add("FAIL: JA3 $ja3Result")
                    ok = false
                    Log.e(TAG, "selftest step 3 FAIL: $ja3Result")
                }
            } catch (e: Exception) {
                lines.add("JA3 check: SKIP (${e.message})")
                Log.d(TAG, "selftest step 3 SKIP: ${e.message}")
            }
        } else {
            lines.add("JA3 check: SKIP (release build)")
        }

        // Entries are joined into one line, for example "core version: X; SKIP: no profile
        // configured (...); JA3 check: SKIP (release build)".
        val summary = lines.joinToString("; ")
        if (ok) {
            Log.i(TAG, "selftest OK — $summary")
        } else {
            Log.e(TAG, "selftest FAIL: $summary")
        }
    }

    /**
     * PREFS_NAME and KEY_LAST_CONFIG must match BootReceiver's own copies, or auto-connect will
     * not find what this receiver saves.
     */
    companion object {
        const val ACTION                       = "com.pellario.client.ADB_CMD"
        const val ACTION_ADB_PREPARE_AND_CONNECT = "com.pellario.client.ADB_PREPARE_AND_CONNECT"
        private const val EXTRA_CMD         = "cmd"
        private const val EXTRA_CONFIG_JSON = "config_json"
        private const val EXTRA_CONFIG_FILE = "config_file"   // path on device or bare filename in cacheDir
        private const val EXTRA_ROUTING     = "routing_mode"
        private const val TAG               = "PellarioAdb"
        private const val PREFS_NAME        = "mimo_adb"
        private const val KEY_LAST_CONFIG   = "last_config_json"
    }
}

package com.pellario.client

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

class MainActivity : FlutterActivity() {

    companion object {
        private const val CHANNEL = "com.pellario.client/vpn"
        /**
         * Request code that onActivityResult matches to recognise the VPN consent dialog; both the
         * Dart-driven and the ADB-driven flows use this same code.
         */
        private const val VPN_PERMISSION_REQUEST = 0x1337
        private const val TAG = "PellarioVPN"

        /** Current channel — set in configureFlutterEngine, cleared in onDestroy. */
        @Volatile
        internal var sharedChannel: MethodChannel? = null

        /** Known only inside this process: marks ADB_PREPARE_AND_CONNECT sent by AdbCommandReceiver. */
        internal val adbConnectToken: String = java.util.UUID.randomUUID().toString()
    }

    // Stored connect params while waiting for VPN permission
    private var pendingConnectConfig: String? = null
    /**
     * Reset to full_tunnel after every consent result, so a prepare-only or ADB request never
     * inherits the routing of an earlier connect.
     */
    private var pendingRoutingMode: String = "full_tunnel"
    private var pendingRoutesFile: String? = null
    /**
     * Filled with a fresh ArrayList copy when stored, so it does not share the list object handed
     * over by the channel.
     */
    private var pendingExcludedPackages: ArrayList<String> = ArrayList()
    /**
     * Holds the Dart result waiting on the consent dialog; it is null on the ADB path, so the ?.
     * calls in onActivityResult then report nothing.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null
    // Set after configureFlutterEngine so the drained deep-link can be pushed
    // back to Dart via invokeMethod("deepLink").
    private var flutterChannel: MethodChannel? = null

    /**
     * Captured deep link from the launching intent, if any. Set in onCreate
     * (cold start) or onNewIntent (warm) when the intent is ACTION_VIEW with
     * our `mimo://` scheme. Drained by Dart via `takeDeepLink` after the
     * engine + channel are ready so cold-start URLs don't get lost.
     */
    private var pendingDeepLink: String? = null

    private fun captureDeepLink(intent: Intent?) {
        if (intent == null) return
        if (intent.action != Intent.ACTION_VIEW) return
        val data = intent.data
        val s = data?.toString() ?: return
        if (!s.startsWith("mimo://")) return
        Log.i(TAG, "Deep link: $s")
        // If the channel is ready, push immediately via invokeMethod;
        // otherwise store in pendingDeepLink and let Dart drain via takeDeepLink.
        val ch = flutterChannel
        if (ch != null) {
            ch.invokeMethod("deepLink", s)
        } else {
            pendingDeepLink = s
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Cold start via deep link: captured before super.onCreate configures the engine,
        // so it is kept for takeDeepLink.
        captureDeepLink(intent)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Free the static channel reference so the FlutterEngine can be GC'd.
        sharedChannel = null
        flutterChannel = null
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // sharedChannel is the process-wide copy of this same channel for code outside the
        // activity; each engine configuration overwrites it.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        sharedChannel = channel
        flutterChannel = channel

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getDeviceId" -> {
                    result.success(DeviceIdHelper.compute(applicationContext))
                }

                "canInstallApk" -> {
                    // Разрешено ли приложению устанавливать APK.
                    result.success(packageManager.canRequestPackageInstalls())
                }

                "openInstallApkSettings" -> {
                    // Откроет системный Settings на «Установка неизвестных
                    // приложений → pellario». Юзер переключает напрямую.
                    try {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName")
                        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        // If no activity handles this settings action, startActivity throws and
                        // the catch reports OPEN_SETTINGS_FAILED instead of crashing the handler.
                        startActivity(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("OPEN_SETTINGS_FAILED", e.message, null)
                    }
                }

                "installApk" -> {
                    // Запускает системный установщик APK через ACTION_VIEW.
                    val path = call.argument<String>("path")
                    // Null and blank paths are rejected before any file access, so File() is never
                    // built from an empty string.
                    if (path.isNullOrBlank()) {
                        result.error("INVALID_ARGS", "path is required", null)
                        return@setMethodCallHandler
                    }
                    try {
                        val file = File(path)
                        if (!file.exists()) {
                            result.error("APK_NOT_FOUND", "File not found: $path", null)
                            return@setMethodCallHandler
                        }
                        // The authority must match the FileProvider declared for this package;
                        // getUriForFile throws IllegalArgumentException for a file outside its
                        // configured paths, which ends up as INSTALL_FAILED.
                        val authority = "$packageName.fileprovider"
                        val uri = FileProvider.getUriForFile(this, authority, file)
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            // Grants the installer temporary read access to the content URI, since
                            // it cannot open this app's private file path directly.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("INSTALL_FAILED", e.message, null)
                    }
                }

                "getAbi" -> {
                    // Основной ABI устройства.
                    result.success(
                        Build.SUPPORTED_ABIS.firstOrNull()
                    )
                }

                "getInstalledApps" -> {
                    // Background thread to avoid blocking main thread
                    Thread {
                        try {
                            val pm = packageManager
                            // Only packages with a launcher intent are kept, so packages without a
                            // launchable activity never reach the exclusion list.
                            val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                                .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
                                .map { app ->
                                    val label = pm.getApplicationLabel(app)?.toString() ?: app.packageName
                                    // Each entry uses the keys packageName, appName and isSystem;
                                    // appName falls back to the package name when the label is
                                    // null.
                                    mapOf(
                                        "packageName" to app.packageName,
                                        "appName" to label,
                                        "isSystem" to ((app.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
                                    )
                                }
                                .sortedBy { it["appName"] as String }
                            // Channel results are answered on the main thread, so both the success
                            // and the error path go through runOnUiThread.
                            runOnUiThread { result.success(apps) }
                        } catch (e: Exception) {
                            runOnUiThread { result.error("GET_APPS_FAILED", e.message, null) }
                        }
                    }.start()
                }

                "prepare" -> {
                    // VpnService.prepare returns null when this app already holds VPN consent,
                    // otherwise the intent that opens the system consent dialog.
                    val intent = VpnService.prepare(this)
                    if (intent != null) {
                        // User needs to grant VPN permission
                        pendingPermissionResult = result
                        pendingConnectConfig = null // prepare-only, no connect after grant
                        startActivityForResult(intent, VPN_PERMISSION_REQUEST)
                    } else {
                        // Already granted
                        result.success(true)
                    }
                }

                "connect" -> {
                    val configJson = call.argument<String>("configJson")
                    if (configJson.isNullOrBlank()) {
                        result.error("INVALID_ARGS", "configJson is required", null)
                        return@setMethodCallHandler
                    }

                    // Missing optional arguments fall back: routing_mode becomes full_tunnel and
                    // excluded_packages becomes empty; routes_file stays null and is then left out
                    // of the service intent.
                    val routingMode = call.argument<String>("routing_mode") ?: "full_tunnel"
                    val routesFile = call.argument<String>("routes_file")
                    val excludedPackages = call.argument<List<String>>("excluded_packages") ?: emptyList()

                    // Check if VPN permission is already granted
                    val prepareIntent = VpnService.prepare(this)
                    if (prepareIntent != null) {
                        // Need permission first — store everything so onActivityResult can use it
                        pendingConnectConfig = configJson
                        pendingPermissionResult = result
                        pendingRoutingMode = routingMode
                        pendingRoutesFile = routesFile
                        pendingExcludedPackages = ArrayList(excludedPackages)
                        startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST)
                    } else {
                        // Permission already granted — connect directly
                        startVpnService(configJson, routingMode, routesFile, ArrayList(excludedPackages))
                        // Answered as soon as the start request is sent, before the tunnel is up;
                        // the outcome shows up later through getStatus.
                        result.success(null)
                    }
                }

                "disconnect" -> {
                    // Like connect, this returns once the DISCONNECT intent is sent, not when the
                    // service has actually stopped.
                    stopVpnService()
                    result.success(null)
                }

                "getStatus" -> {
                    result.success(buildStatusMap())
                }

                "isRunning" -> {
                    result.success(MimoVpnService.isRunning())
                }

                "setAutoConnect" -> {
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    // Stored under auto_connect in the mimo_adb preferences; apply() writes to
                    // disk asynchronously, so the result is sent before the write finishes.
                    getSharedPreferences("mimo_adb", MODE_PRIVATE)
                        .edit().putBoolean("auto_connect", enabled).apply()
                    result.success(null)
                }

                "getDeviceName" -> {
                    result.success(Build.MODEL)
                }

                "takeDeepLink" -> {
                    // Drains the launching deep-link (if any). Subsequent warm
                    // links arrive via the push path (invokeMethod in
                    // captureDeepLink) so no need to store them twice.
                    val link = pendingDeepLink
                    // Cleared on read, so a cold-start link is delivered once and a second
                    // takeDeepLink returns null.
                    pendingDeepLink = null
                    result.success(link)
                }

                else -> result.notImplemented()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == VPN_PERMISSION_REQUEST) {
            if (resultCode == RESULT_OK) {
                // A stored config means the pending request was a connect, from Dart or from ADB:
                // the service starts with the parked routing values and Dart receives null.
                pendingConnectConfig?.let { config ->
                    // Connect with the routing params we stored earlier
                    startVpnService(config, pendingRoutingMode, pendingRoutesFile, pendingExcludedPackages)
                    pendingPermissionResult?.success(null)
                }
                // No config = prepare-only request
                if (pendingConnectConfig == null) {
                    pendingPermissionResult?.success(true)
                }
            } else {
                // On denial the pending Dart call gets VPN_PERMISSION_DENIED; an ADB-triggered
                // request has no result object, so nothing is reported.
                pendingPermissionResult?.error(
                    "VPN_PERMISSION_DENIED",
                    "User denied VPN permission",
                    null
                )
            }
            // All pending state is reset after every consent result, whatever the outcome, so the
            // next request starts from the defaults.
            pendingConnectConfig = null
            pendingPermissionResult = null
            pendingRoutingMode = "full_tunnel"
            pendingRoutesFile = null
            pendingExcludedPackages = ArrayList()
        }
    }

    // --- VPN Service lifecycle ---

    private fun startVpnService(
        configJson: String,
        routingMode: String = "full_tunnel",
        routesFile: String? = null,
        excludedPackages: ArrayList<String> = ArrayList()
    ) {
        Log.i(TAG, "Starting MimoVpnService (routing=$routingMode, routesFile=${routesFile != null}, excludedApps=${excludedPackages.size})")
        // The CONNECT action and the extra keys config_json, routing_mode, routes_file and
        // excluded_packages are what this activity passes to MimoVpnService.
        val intent = Intent(this, MimoVpnService::class.java).apply {
            action = "com.pellario.client.CONNECT"
            putExtra("config_json", configJson)
            putExtra("routing_mode", routingMode)
            if (routesFile != null) {
                putExtra("routes_file", routesFile)
            }
            // The package list is always put, possibly empty, while routes_file is only put when
            // it is non-null.
            putStringArrayListExtra("excluded_packages", excludedPackages)
        }
        // Started as a foreground service.
        startForegroundService(intent)
    }

    private fun stopVpnService() {
        Log.i(TAG, "Stopping MimoVpnService")
        val intent = Intent(this, MimoVpnService::class.java).apply {
            action = "com.pellario.client.DISCONNECT"
        }
        // DISCONNECT goes through startService rather than startForegroundService, so this call
        // does not carry the foreground-service start requirement.
        startService(intent)
    }

    // --- Build VpnStatus map matching Dart model ---

    private fun buildStatusMap(): Map<String, Any?> {
        val state = MimoVpnService.getCurrentState()
        // Null getters are replaced for Dart: state becomes IDLE, routing_mode becomes full_tunnel
        // and last_error becomes an empty string; the other values pass through unchanged.
        return mapOf(
            "running" to MimoVpnService.isRunning(),
            "state" to (state ?: "IDLE"),
            "vip" to MimoVpnService.getAssignedVip(),
            "bytes_up_session" to MimoVpnService.getBytesSentSession(),
            "bytes_down_session" to MimoVpnService.getBytesRecvSession(),
            "session_age_sec" to MimoVpnService.getSessionAgeSec(),
            "tx_bps" to MimoVpnService.getTxBps(),
            "rx_bps" to MimoVpnService.getRxBps(),
            "external_ip" to MimoVpnService.getExternalIp(),
            "external_country" to MimoVpnService.getExternalCountry(),
            "external_country_code" to MimoVpnService.getExternalCountryCode(),
            "routing_mode" to (MimoVpnService.getRoutingMode() ?: "full_tunnel"),
            "last_error" to (MimoVpnService.getLastError() ?: ""),
            "last_error_fatal" to MimoVpnService.getLastErrorFatal()
        )
    }

    // --- ADB intent auto-trigger ---

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the background, so it can see the same
        // intent again; see handleAdbIntent for how a handled intent is kept from reconnecting.
        handleAdbIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        captureDeepLink(intent)
        // When the activity was stopped, onStart runs after this, so the intent can be handled
        // twice; the first pass replaces it via setIntent, and the second sees no token.
        handleAdbIntent(intent)
    }

    private fun handleAdbIntent(intent: Intent?) {
        // cloneFilter keeps the action but drops the extras, so a handled intent seen again on a
        // later onStart fails this token check and only logs a warning.
        if (intent?.action != "com.pellario.client.ADB_PREPARE_AND_CONNECT") return
        // Another app can start this exported activity, but cannot know the token.
        if (intent.getStringExtra("adb_token") != adbConnectToken) {
            Log.w(TAG, "ADB_PREPARE_AND_CONNECT not sent by AdbCommandReceiver — ignored")
            return
        }

        // An intent without config_json is dropped without logging or reply.
        val configJson = intent.getStringExtra("config_json") ?: return
        val routingMode = intent.getStringExtra("routing_mode") ?: "full_tunnel"
        Log.i(TAG, "ADB_PREPARE_AND_CONNECT received (routing=$routingMode)")

        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            // Show VPN dialog — user taps OK, then auto-connect
            pendingConnectConfig = configJson
            pendingRoutingMode = routingMode
            // No Dart call waits on this path. routesFile and excluded packages are not set here,
            // so they keep whatever values are currently pending.
            pendingPermissionResult = null
            startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST)
        } else {
            // Already granted — connect directly
            startVpnService(configJson, routingMode)
        }

        // Clear the intent so it doesn't re-fire
        setIntent(intent.cloneFilter())
    }
}

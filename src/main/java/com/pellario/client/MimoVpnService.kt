package com.pellario.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.provider.Settings
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log

import androidx.core.app.NotificationCompat

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.JvmStatic

/**
 * VPN service that owns the TUN interface and bridges its packets to MimoBridge.
 *
 * Connection state is kept in static AtomicReference/AtomicLong fields that the
 * native side updates through the @JvmStatic callbacks below and the UI reads
 * through the companion getters.
 */
class MimoVpnService : VpnService() {

    companion object {
        private const val TAG = "PellarioVPN"

        const val ACTION_CONNECT    = "com.pellario.client.CONNECT"
        const val ACTION_DISCONNECT = "com.pellario.client.DISCONNECT"
        const val EXTRA_CONFIG_JSON = "config_json"

        private const val NOTIFICATION_ID         = 1001
        private const val NOTIFICATION_CHANNEL_ID = "pellario_vpn"
        private const val DEFAULT_MTU         = 1380

        private const val VPN_SESSION_NAME    = "PellaRio VPN"

        /**
         * This is written on the main thread and read from the native callback threads.
         */
        @Volatile
        private var serviceInstance: MimoVpnService? = null

        @Volatile
        private var serviceRunning = false

        // --- Состояние: пишется из нативных callback'ов, читается UI ---
        private val _currentState     = AtomicReference("IDLE")
        private val _assignedVip      = AtomicReference<String?>(null)
        private val _externalIp       = AtomicReference<String?>(null)
        private val _externalCountry  = AtomicReference<String?>(null)
        private val _externalCountryCode = AtomicReference<String?>(null)
        private val _bytesSent        = AtomicLong(0)
        private val _bytesRecv        = AtomicLong(0)
        private val _sessionAgeSec    = AtomicReference(0)
        private val _txBps            = AtomicReference(0)
        private val _rxBps            = AtomicReference(0)
        private val _lastError        = AtomicReference<String?>(null)
        private val _lastErrorFatal   = AtomicBoolean(false)

        fun getInstance() = serviceInstance
        fun getCurrentState()     = _currentState.get()
        fun getAssignedVip()      = _assignedVip.get()
        fun getExternalIp()       = _externalIp.get()
        fun getExternalCountry()  = _externalCountry.get()
        fun getExternalCountryCode() = _externalCountryCode.get()
        fun getBytesSentSession() = _bytesSent.get()
        fun getBytesRecvSession() = _bytesRecv.get()
        fun getSessionAgeSec()    = _sessionAgeSec.get()
        fun getTxBps()            = _txBps.get()
        fun getRxBps()            = _rxBps.get()
        fun getLastError()        = _lastError.get()
        fun getLastErrorFatal()   = _lastErrorFatal.get()
        /**
         * This returns null while no service instance exists.
         */
        fun getRoutingMode(): String? = serviceInstance?.currentRoutingMode

        // ── @JvmStatic — вызываются из нативного кода ──────────────────────
        // @JvmStatic makes Kotlin methods directly accessible as MimoVpnService.methodName().

        /**
         * Called when the VPN connection state changes.
         */
        @JvmStatic
        fun onStateChanged(state: String, prevState: String) {
            Log.d(TAG, "State: $prevState → $state")
            _currentState.set(state)

            // Clear error on CONNECTING
            if (state == "CONNECTING") {
                _lastError.set(null)
                _lastErrorFatal.set(false)
            }

            // Keep the notification in step with the state
            serviceInstance?.let { svc ->
                val notificationState = when (state) {
                    "ACTIVE" -> VpnState.CONNECTED
                    "DISCONNECTED" -> VpnState.DISCONNECTED
                    else -> VpnState.CONNECTING
                }
                // Every state other than ACTIVE and DISCONNECTED, including RECONNECTING, shows as
                // connecting. A notification failure must not escape into the native caller.
                try {
                    svc.updateNotification(notificationState)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to update notification on state change: ${e.message}")
                }
            }

            // RECONNECTING: stop bridge immediately so old-VIP packets are not
            // forwarded to the new tunnel.
            if (state == "RECONNECTING") {
                Log.i(TAG, "RECONNECTING: stopping bridge to prevent old-VIP packet spoof")
                // stopBridge does not wait for the threads, so this returns to the native caller
                // at once.
                serviceInstance?.stopBridgeInternal()
            }

            if (state == "DISCONNECTED") {
                Log.i(TAG, "DISCONNECTED: releasing connecting flag, full teardown")
                // The connecting flag is released right away, on the callback thread, so an
                // ACTION_CONNECT arriving before the posted teardown runs can still acquire it.
                serviceInstance?.connecting?.set(false)
                serviceInstance?.let { svc ->
                    // Only stop if nothing new started in the meantime
                    Handler(Looper.getMainLooper()).post {
                        // This runs later on the main thread and checks two things first. The
                        // state must still be DISCONNECTED, which a new CONNECTING would have
                        // overwritten. serviceInstance must still be the same object, which a
                        // freshly created service replaces in onCreate.
                        if (_currentState.get() == "DISCONNECTED" && serviceInstance === svc) {
                            try {
                                svc.stopTunnel()
                                svc.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                                svc.stopSelf()
                            } catch (e: Exception) {
                                Log.w(TAG, "Teardown on DISCONNECTED failed: ${e.message}")
                            }
                        } else {
                            Log.i(TAG, "Teardown skipped — new connection in progress")
                        }
                    }
                }
            }
        }

        /**
         * Called when the tunnel IP, DNS, MTU and exit address are assigned.
         */
        @JvmStatic
        fun onTunIpAssigned(
            tunIp: String,
            prefixLen: Int,
            dnsPrimary: String,
            mtu: Int,
            exitIp: String,
            exitCountry: String,
            exitCountryCode: String
        ) {
            Log.i(TAG, "TUN IP assigned: $tunIp/$prefixLen  dns=$dnsPrimary  mtu=$mtu  exit=$exitIp ($exitCountryCode)")
            // The TX bridge thread compares every outgoing packet's source address with this
            // value.
            _assignedVip.set(tunIp)
            _externalIp.set(exitIp)
            _externalCountry.set(exitCountry)
            _externalCountryCode.set(exitCountryCode)
        }

        /**
         * Called when session stats are updated.
         */
        @JvmStatic
        fun onStatsUpdate(bytesSent: Long, bytesRecv: Long, sessionAgeSec: Int, txBps: Int = 0, rxBps: Int = 0) {
            // Values are replaced, not accumulated; each call carries the session totals.
            _bytesSent.set(bytesSent)
            _bytesRecv.set(bytesRecv)
            _sessionAgeSec.set(sessionAgeSec)
            _txBps.set(txBps)
            _rxBps.set(rxBps)
        }

        /**
         * Called when a connection-level error occurs.
         */
        @JvmStatic
        fun onError(message: String, fatal: Boolean) {
            // The error stays set until the next CONNECTING state clears it.
            _lastError.set(message)
            _lastErrorFatal.set(fatal)
        }

        fun isRunning() = serviceRunning
    }

    private enum class VpnState { CONNECTING, CONNECTED, DISCONNECTED }

    // --- Threads & locks ---
    private var txThread: Thread? = null
    private var rxThread: Thread? = null
    @Volatile private var bridgeActive = false
    // Raised by each startBridge(); a bridge's threads stop once a newer bridge has started
    @Volatile private var bridgeGeneration = 0
    @Volatile private var reconfiguring = false  // guard: suppress onRevoke() during re-establish()

    // --- TUN ---
    private var tunPfd: ParcelFileDescriptor? = null
    // VIP the current TUN was built with; lets reconfigureTunAndStartBridge() skip a rebuild
    @Volatile private var tunConfiguredVip: String? = null
    // Prefix length, MTU and DNS servers that came with that VIP; the deferred split rebuild keeps them
    private var tunPrefixLen = 16
    private var tunMtu = DEFAULT_MTU
    private var tunDnsServers = listOf("1.1.1.1", "8.8.8.8")

    // --- WakeLock & NetworkCallback ---
    private lateinit var notificationManager: NotificationManager
    private var wakeLock: PowerManager.WakeLock? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // --- Connection state ---
    // Tracks whether a tunnel start thread is in flight; AtomicBoolean guarantees
    // only one concurrent startTunnel() call can acquire it (no TOCTOU race).
    private val connecting = AtomicBoolean(false)

    // --- Split tunneling ---
    private var currentRoutingMode: String = "full_tunnel"
    // Pre-computed RU CIDR prefixes (API 33+): exclude these from VPN
    private var currentRuPrefixes: List<String>? = null
    // Pre-computed complement: add these as VPN routes for split tunneling
    private var currentRuComplement: List<String>? = null

    // --- Per-app VPN bypass ---
    // Package names excluded from VPN tunnel
    private var excludedPackages: List<String> = emptyList()

    // ─────────────────────── Lifecycle ───────────────────────────────

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
        serviceInstance = this
        Log.d(TAG, "onCreate")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Null intent (or no action) = Android restarted service after a kill (START_STICKY).
        // Try to reconnect with the last saved config.
        if (intent == null || intent.action == null) {
            Log.w(TAG, "onStartCommand: null intent — Android restarted service after kill")

            // Try to get last config from SharedPreferences for auto-reconnect
            val prefs = getSharedPreferences("mimo_adb", MODE_PRIVATE)
            val lastConfig = prefs.getString("last_config_json", null)

            if (lastConfig != null && lastConfig.isNotEmpty()) {
                Log.i(TAG, "Auto-reconnecting with saved config (${lastConfig.length} chars)")
                // The routing mode is not persisted, so a system restart always comes back as full
                // tunnel.
                currentRoutingMode = "full_tunnel"  // Fallback to safe mode

                // Load excluded packages
                val excludedJson = prefs.getString("excluded_packages", null)
                // Malformed saved JSON yields no exclusions instead of aborting the reconnect.
                excludedPackages = if (excludedJson != null) {
                    try {
                        val arr = org.json.JSONArray(excludedJson)
                        (0 until arr.length()).map { arr.getString(it) }
                    } catch (e: Exception) {
                        emptyList()
                    }
                } else {
                    emptyList()
                }

                // If a start is already in flight, nothing more happens, but the service still
                // asks to stay sticky.
                if (connecting.compareAndSet(false, true)) {
                    // startForeground is called before the worker thread starts, so the service is
                    // in the foreground promptly after being started.
                    startForeground(NOTIFICATION_ID, buildNotification(VpnState.CONNECTING))
                    Thread { startTunnel(lastConfig) }.start()
                }
                return START_STICKY
            }

            Log.w(TAG, "No saved config — cannot auto-reconnect")
            // With nothing to reconnect to, the service stops. It returns NOT_STICKY so the system
            // does not restart it again.
            stopSelf()
            return START_NOT_STICKY
        }

        when (intent.action) {
            ACTION_CONNECT -> {
                // A missing config becomes an empty string. injectDeviceId cannot parse it and
                // passes it on unchanged.
                val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON) ?: ""
                currentRoutingMode = intent.getStringExtra("routing_mode") ?: "full_tunnel"
                val tRoutes = System.nanoTime()
                // Preferred: read routes from a pre-staged file.
                // Fallback: load from APK assets if no file was passed.
                val routesFile = intent.getStringExtra("routes_file")
                // A routes file is read in any routing mode, but applyIpv4Routes only uses its
                // data for split_tunnel_ru.
                if (routesFile != null) {
                    try {
                        val fileContent = java.io.File(routesFile).readText()
                        val json = org.json.JSONObject(fileContent)
                        val prefixes   = json.optJSONArray("ru_prefixes")
                        val complement = json.optJSONArray("ru_complement")
                        // optJSONArray returns null for a missing key, so an absent list stays
                        // null rather than empty.
                        currentRuPrefixes   = prefixes?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                        currentRuComplement = complement?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                        Log.i(TAG, "PERF routes file read+parse: ${(System.nanoTime()-tRoutes)/1_000_000}ms")
                        Log.i(TAG, "Routes loaded from file: ${currentRuPrefixes?.size ?: 0} prefixes, ${currentRuComplement?.size ?: 0} complement")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to read routes file: ${e.message}")
                        currentRuPrefixes   = null
                        currentRuComplement = null
                    }
                } else if (currentRoutingMode == "split_tunnel_ru") {
                    // Fallback: read directly from APK assets.
                    // routes_ru.json uses keys: prefixes_aggregated, complement.
                    // Falls back to ru_prefixes/ru_complement if the new keys are absent.
                    try {
                        val stream = assets.open("flutter_assets/assets/routes_ru.json")
                        val jsonStr = stream.bufferedReader().readText()
                        stream.close()
                        val json = org.json.JSONObject(jsonStr)
                        val prefixesArr   = json.optJSONArray("prefixes_aggregated")
                            ?: json.optJSONArray("ru_prefixes")
                        val complementArr = json.optJSONArray("complement")
                            ?: json.optJSONArray("ru_complement")
                        currentRuPrefixes   = prefixesArr?.let   { arr -> (0 until arr.length()).map { arr.getString(it) } }
                        currentRuComplement = complementArr?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                        Log.i(TAG, "PERF routes asset read+parse: ${(System.nanoTime()-tRoutes)/1_000_000}ms")
                        Log.i(TAG, "Routes loaded from APK asset: ${currentRuPrefixes?.size ?: 0} prefixes, ${currentRuComplement?.size ?: 0} complement")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to read routes from asset: ${e.message}")
                        currentRuPrefixes = null
                        currentRuComplement = null
                    }
                } else {
                    currentRuPrefixes   = null
                    currentRuComplement = null
                }

                // Parse excluded packages for per-app VPN bypass
                excludedPackages = intent.getStringArrayListExtra("excluded_packages") ?: emptyList()
                Log.i(TAG, "Excluded packages: ${excludedPackages.size} apps")

                // Save excluded packages for auto-reconnect
                getSharedPreferences("mimo_adb", MODE_PRIVATE)
                    .edit()
                    .putString("excluded_packages", org.json.JSONArray(excludedPackages).toString())
                    .apply()

                Log.i(TAG, "ACTION_CONNECT received (configJson.length=${configJson.length}, routing=$currentRoutingMode, prefixes=${currentRuPrefixes?.size ?: 0}, complement=${currentRuComplement?.size ?: 0})")
                // Atomically acquire the connecting flag — only one concurrent tunnel start allowed
                if (connecting.compareAndSet(false, true)) {
                    startForeground(NOTIFICATION_ID, buildNotification(VpnState.CONNECTING))
                    Thread { startTunnel(configJson) }.start()
                } else {
                    Log.w(TAG, "Already connecting — ignoring duplicate ACTION_CONNECT")
                }
            }
            ACTION_DISCONNECT -> {
                Log.i(TAG, "ACTION_DISCONNECT received")
                // stopTunnel closes the TUN fd before the foreground notification is removed.
                // NOT_STICKY keeps the system from restarting the service after a user disconnect.
                stopTunnel()
                updateNotification(VpnState.DISCONNECTED)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            else -> Log.w(TAG, "Unknown action: ${intent.action}")
        }
        // With START_STICKY, a restart after a kill arrives with a null intent, handled above.
        return START_STICKY
    }

    override fun onRevoke() {
        // A revoke that arrives while a replacement TUN is being established is treated as part of
        // the swap, not as a user revoke.
        if (reconfiguring) {
            Log.d(TAG, "onRevoke() during TUN reconfiguration — suppressed")
            return
        }
        Log.w(TAG, "onRevoke() — system revoked VPN permission")
        // The state is set directly rather than through onStateChanged, so the posted DISCONNECTED
        // teardown is not triggered. The default VpnService.onRevoke() calls stopSelf().
        _currentState.set("DISCONNECTED")
        KeepaliveAlarmReceiver.cancel(this)
        stopTunnel()
        updateNotification(VpnState.DISCONNECTED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onRevoke()
    }

    /**
     * Unlike stopTunnel, this does not call MimoBridge.requestDisconnect. The shared state is
     * reset so the UI reads IDLE.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        KeepaliveAlarmReceiver.cancel(this)
        stopBridge()
        serviceRunning = false

        // Reset state
        _currentState.set("IDLE")
        _assignedVip.set(null)
        _externalIp.set(null)
        _externalCountry.set(null)
        _externalCountryCode.set(null)
        connecting.set(false)

        serviceInstance = null

        // Unregister network callback
        try {
            networkCallback?.let {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(it)
            }
            networkCallback = null
        } catch (e: Exception) {
            // Already unregistered
        }

        // Release WakeLock
        try {
            wakeLock?.release()
            wakeLock = null
        } catch (e: Exception) {
            // Already released
        }

        // The fd is closed only after the bridge threads were signalled to stop.
        closeTunFd()
        super.onDestroy()
    }

    // ─────────────────────── TUN setup ─────────────────

    /**
     * Apply routes for a VPN Builder based on the current routing mode.
     * Full tunnel: single 0.0.0.0/0 route (all traffic through VPN).
     * Split tunnel RU: exclude RU CIDRs (API 33+) or add complement routes.
     */
    private fun applyIpv4Routes(builder: VpnService.Builder) {
        if (currentRoutingMode == "split_tunnel_ru") {
            if (Build.VERSION.SDK_INT >= 33) {
                val prefixes = currentRuPrefixes
                if (prefixes != null && prefixes.isNotEmpty()) {
                    builder.addRoute("0.0.0.0", 0)
                    for (cidr in prefixes) {
                        try {
                            val parts = cidr.split("/")
                            builder.excludeRoute(
                                IpPrefix(InetAddress.getByName(parts[0]), parts[1].toInt())
                            )
                        } catch (e: Exception) {
                            Log.w(TAG, "excludeRoute failed for $cidr: ${e.message}")
                        }
                    }
                    Log.i(TAG, "Split tunnel: excluded ${prefixes.size} RU prefixes (API 33+)")
                    return
                }
            }
            // This is reached below API 33, or on API 33+ when the prefix list is null or empty.
            // If the complement list is also missing, full tunnel is used.
            val complement = currentRuComplement
            if (complement != null && complement.isNotEmpty()) {
                for (cidr in complement) {
                    try {
                        val parts = cidr.split("/")
                        builder.addRoute(parts[0], parts[1].toInt())
                    } catch (e: Exception) {
                        Log.w(TAG, "addRoute failed for $cidr: ${e.message}")
                    }
                }
                Log.i(TAG, "Split tunnel: added ${complement.size} complement routes (API <33)")
                return
            }
            // Fallback: no pre-computed data yet, full tunnel
            builder.addRoute("0.0.0.0", 0)
            Log.w(TAG, "Split tunnel: no route data, falling back to full tunnel")
        } else {
            builder.addRoute("0.0.0.0", 0)
        }
    }

    /**
     * Exclude selected apps from the VPN tunnel.
     * Packages added via addDisallowedApplication() bypass the TUN entirely —
     * their traffic uses the physical network interface directly.
     */
    private fun applyExcludedApps(builder: VpnService.Builder) {
        // Always exclude our own package to prevent routing loop
        builder.addDisallowedApplication(packageName)

        for (pkg in excludedPackages) {
            try {
                // addDisallowedApplication throws for a package that is not installed. It is
                // caught per package, so one missing app does not abort the build.
                builder.addDisallowedApplication(pkg)
                Log.d(TAG, "Excluded from VPN: $pkg")
            } catch (e: Exception) {
                Log.w(TAG, "Cannot exclude $pkg (not installed?): ${e.message}")
            }
        }
        if (excludedPackages.isNotEmpty()) {
            // This is the count of requested packages, including any that failed above.
            Log.i(TAG, "Per-app bypass: ${excludedPackages.size} apps excluded from VPN")
        }
    }

    /**
     * Phase 1 of the two-phase startup.
     *
     * Creates a TUN interface with generic defaults (placeholder address, full-tunnel
     * routes, per-app exclusions) and hands it to the native bridge right away.
     * [reconfigureTunAndStartBridge] is then called to apply the assigned VIP, routes and DNS.
     */
    private fun startTunnel(configJson: String) {
        val tStart = System.nanoTime()
        Log.i(TAG, "Building TUN interface")

        // The config is saved before establish(), so a START_STICKY restart can reuse it even if
        // this attempt fails.
        getSharedPreferences("mimo_adb", MODE_PRIVATE)
            .edit().putString("last_config_json", configJson).apply()

        try {
            // Placeholder TUN with full-tunnel routes.
            // Real config is applied in reconfigureTunAndStartBridge().
            val builder = Builder()
                .setSession(VPN_SESSION_NAME)
                .setMtu(DEFAULT_MTU)
                .addAddress("10.77.0.2", 16)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")

            val tPhase1 = System.nanoTime()
            builder.addRoute("0.0.0.0", 0)
            Log.i(TAG, "PERF applyIpv4Routes (phase1 full_tunnel): ${(System.nanoTime() - tPhase1) / 1_000_000}ms")

            // IPv6 placeholder address and default route
            builder.addAddress("fdeb:446c:912d::2", 64)
                .addRoute("::", 0)

            // Per-app exclusions
            applyExcludedApps(builder)

            val tEstab = System.nanoTime()
            // Non-blocking mode is required by the TX loop, which polls and then reads. An empty
            // read then fails with EAGAIN, which the loop ignores. establish() returns null when
            // the app is not prepared as a VPN or its permission was revoked.
            val tunFd = builder.setBlocking(false).establish()
            Log.i(TAG, "PERF establish(): ${(System.nanoTime() - tEstab) / 1_000_000}ms")
            if (tunFd == null) {
                Log.e(TAG, "VpnService.Builder.establish() returned null — VPN permission not granted?")
                _currentState.set("DISCONNECTED")
                connecting.set(false)
                updateNotification(VpnState.DISCONNECTED)
                return
            }
            tunPfd = tunFd
            serviceRunning = true
            _currentState.set("CONNECTING")

            // WakeLock — keep CPU alive when screen off
            try {
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "PellaRio::VpnTunnel"
                ).apply {
                    // Without reference counting, a single release() frees the lock. It is
                    // acquired without a timeout and held until stopTunnel or onDestroy.
                    setReferenceCounted(false)
                    acquire()
                }
                Log.i(TAG, "WakeLock acquired")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to acquire WakeLock: ${e.message}")
            }

            // Battery optimization exemption — system dialog while the app is not exempt
            try {
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                // The system dialog is started each time startTunnel runs while the app is not
                // exempt. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                // context.
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    Log.w(TAG, "App is NOT exempt from battery optimization — requesting exemption")
                    val intent = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } else {
                    Log.i(TAG, "Battery optimization exemption already granted")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to request battery optimization exemption: ${e.message}")
            }

            // NetworkCallback — maintain setUnderlyingNetworks() on WiFi ↔ cellular switch
            try {
                val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()

                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        Log.i(TAG, "Network available: $network")
                        // Update underlying network so OS routes VPN traffic correctly
                        try {
                            // The latest network reported becomes the only underlying network.
                            // onLost does not change it.
                            setUnderlyingNetworks(arrayOf(network))
                            Log.i(TAG, "setUnderlyingNetworks updated to $network")
                        } catch (e: Exception) {
                            Log.w(TAG, "setUnderlyingNetworks failed: ${e.message}")
                        }
                    }

                    override fun onLost(network: Network) {
                        Log.w(TAG, "Network lost: $network")
                    }

                    override fun onCapabilitiesChanged(
                        network: Network,
                        networkCapabilities: NetworkCapabilities
                    ) {
                        Log.d(TAG, "Network capabilities changed: $network")
                        try {
                            setUnderlyingNetworks(arrayOf(network))
                        } catch (e: Exception) {
                            Log.w(TAG, "setUnderlyingNetworks failed: ${e.message}")
                        }
                    }
                }

                cm.registerNetworkCallback(request, callback)
                networkCallback = callback
                Log.i(TAG, "NetworkCallback registered")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to register NetworkCallback: ${e.message}")
            }

            Log.i(TAG, "TUN fd established: fd=${tunFd.fd}")

            // Hand TUN fd + config to the native bridge
            val configWithDeviceId = injectDeviceId(configJson)
            // The native side only receives the integer fd. The ParcelFileDescriptor stays in
            // tunPfd, and this service closes it.
            MimoBridge.onTunFdReady(tunFd.fd, configWithDeviceId)
            Log.i(TAG, "PERF startTunnel total: ${(System.nanoTime() - tStart) / 1_000_000}ms")

            // For split_tunnel_ru: phase 1 applied full-tunnel routes.
            // Re-apply the split routes 2s later, once the bridge is running.
            if (currentRoutingMode == "split_tunnel_ru" && (currentRuPrefixes != null || currentRuComplement != null)) {
                Log.i(TAG, "Split tunnel: scheduling deferred route apply in 2s")
                Handler(Looper.getMainLooper()).postDelayed({
                    // The deferred rebuild is skipped if the tunnel was stopped or the bridge is
                    // not running by then.
                    if (serviceRunning && bridgeActive) {
                        Log.i(TAG, "Split tunnel: applying deferred routes now")
                        applySplitRoutesDeferred(configJson)
                    }
                }, 2000)
            }

            updateNotification(VpnState.CONNECTING)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to build TUN interface: ${e.message}", e)
            _currentState.set("DISCONNECTED")
            connecting.set(false)
            serviceRunning = false
            updateNotification(VpnState.DISCONNECTED)
        }
    }

    /**
     * Apply split-tunnel routes to the live TUN shortly after the tunnel starts.
     * Called via Handler.postDelayed() from startTunnel().
     */
    private fun applySplitRoutesDeferred(configJson: String) {
        try {
            val tDefer = System.nanoTime()
            // The bridge is stopped before the new interface is built, so the TX thread is not
            // reading the old fd during the swap.
            stopBridge()
            // reconfiguring is raised around establish() so that an onRevoke() arriving during the
            // swap is ignored. It is lowered right after establish() and again in the catch.
            reconfiguring = true
            val oldFd = tunPfd

            val builder = Builder()
                .setSession(VPN_SESSION_NAME)
                .setMtu(tunMtu)
                .addAddress(_assignedVip.get() ?: "10.77.0.2", tunPrefixLen)
            tunDnsServers.forEach { builder.addDnsServer(it) }
            applyIpv4Routes(builder)
            builder.addAddress("fdeb:446c:912d::2", 64)
                .addRoute("::", 0)
            applyExcludedApps(builder)

            val newTun = builder.setBlocking(false).establish()
            reconfiguring = false

            if (newTun == null) {
                Log.e(TAG, "Split tunnel deferred: establish() returned null, falling back to full tunnel")
                restoreBridgeOnOldTun()
                return
            }
            tunPfd = newTun
            // Go ACTIVE only once a VIP is known
            if (_assignedVip.get() != null) {
                _currentState.set("ACTIVE")
            }
            MimoBridge.setTunFd(newTun.fd)
            startBridge()
            // The old fd is closed only after the bridge has been restarted on the new one.
            try { oldFd?.close() } catch (e: Exception) {
                Log.w(TAG, "Error closing old TUN fd after split tunnel swap: ${e.message}")
            }
            Log.i(TAG, "PERF split tunnel deferred reconfigure: ${(System.nanoTime() - tDefer) / 1_000_000}ms")
        } catch (e: Exception) {
            reconfiguring = false
            Log.e(TAG, "Split tunnel deferred reconfigure failed: ${e.message}", e)
            restoreBridgeOnOldTun()
        }
    }

    /**
     * Inject Android device_id and platform fields into the config JSON before
     * passing it to onTunFdReady().
     */
    private fun injectDeviceId(configJson: String): String {
        // A config that already has device_id is left untouched, and platform is only added
        // together with device_id. {"a":1} becomes {"a":1,"device_id":…,"platform":"android"}.
        return try {
            val json = org.json.JSONObject(configJson)
            // Only inject if not already present (don't override explicit config).
            if (!json.has("device_id")) {
                val deviceId = DeviceIdHelper.compute(applicationContext)
                json.put("device_id", deviceId)
                json.put("platform", "android")
                Log.d(TAG, "Injected device_id=${deviceId.take(8)}… into config")
            }
            json.toString()
        } catch (e: Exception) {
            Log.w(TAG, "injectDeviceId failed — using original config: ${e.message}")
            configJson  // fallback: pass through unchanged
        }
    }

    /**
     * Reconfigures TUN with server-assigned IP/MTU/DNS, then calls onTunFdReady.
     */
    fun configureTunFromAck(
        tunIp: String,
        prefixLen: Int,
        dnsPrimary: String,
        dnsSecondary: String,
        mtu: Int,
        configJson: String
    ) {
        Log.i(TAG, "Reconfiguring TUN: $tunIp/$prefixLen  dns=$dnsPrimary  mtu=$mtu")
        // Unlike reconfigureTunAndStartBridge, this path keeps the bridge running and passes the
        // new fd through onTunFdReady. It sets ACTIVE unconditionally and leaves tunConfiguredVip
        // untouched. If establish() fails, the old fd simply stays current.
        val oldFd = tunPfd  // keep old fd open until new one is ready
        reconfiguring = true
        try {
            // Build new TUN with atomic establish().
            val builder = Builder()
                .setSession(VPN_SESSION_NAME)
                .setMtu(mtu.coerceIn(576, 9000))
                .addAddress(tunIp, prefixLen)
            applyIpv4Routes(builder)
            builder.addAddress("fdeb:446c:912d::2", 64)
                .addRoute("::", 0)
            applyExcludedApps(builder)
            builder.setBlocking(false)

            if (dnsPrimary.isNotBlank() && dnsPrimary != "0.0.0.0") {
                builder.addDnsServer(dnsPrimary)
            }
            if (dnsSecondary.isNotBlank() && dnsSecondary != "0.0.0.0") {
                builder.addDnsServer(dnsSecondary)
            } else {
                builder.addDnsServer("8.8.8.8")
            }

            // Atomically establish the new TUN.
            val newFd = builder.establish()

            if (newFd != null) {
                tunPfd = newFd
                _assignedVip.set(tunIp)
                _currentState.set("ACTIVE")
                serviceRunning = true
                Log.i(TAG, "TUN reconfigured: fd=${newFd.fd} ip=$tunIp mtu=$mtu")

                // Hand the new TUN fd to the native bridge
                val cfg = injectDeviceId(configJson)
                MimoBridge.onTunFdReady(newFd.fd, cfg)

                // Close the old placeholder fd now that the new one is live
                try { oldFd?.close() } catch (e: Exception) {
                    Log.w(TAG, "Error closing placeholder TUN fd: ${e.message}")
                }

                updateNotification(VpnState.CONNECTED)
                KeepaliveAlarmReceiver.schedule(this)
            } else {
                Log.e(TAG, "Re-establish TUN failed (null)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reconfigure TUN: ${e.message}", e)
        } finally {
            reconfiguring = false
        }
    }

    /**
     * The order is: bridge threads signalled, shared state cleared, native disconnect requested,
     * callback and WakeLock released, then the TUN fd closed.
     */
    private fun stopTunnel() {
        Log.i(TAG, "Stopping tunnel")
        KeepaliveAlarmReceiver.cancel(this)

        // Stop TUN byte bridge before signalling the native side
        stopBridge()
        serviceRunning = false
        connecting.set(false)
        _currentState.set("DISCONNECTED")
        _assignedVip.set(null)
        // Clearing this forces a full TUN rebuild on the next VIP assignment.
        tunConfiguredVip = null
        _externalIp.set(null)
        _externalCountry.set(null)
        _externalCountryCode.set(null)

        // Ask the native bridge to close the connection
        MimoBridge.requestDisconnect()

        // Unregister network callback
        try {
            networkCallback?.let {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(it)
                Log.i(TAG, "NetworkCallback unregistered")
            }
            networkCallback = null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to unregister NetworkCallback: ${e.message}")
        }

        // Release WakeLock
        try {
            wakeLock?.release()
            wakeLock = null
            Log.i(TAG, "WakeLock released")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to release WakeLock: ${e.message}")
        }

        closeTunFd()
    }

    /**
     * Phase 2 of the two-phase startup.
     *
     * Rebuilds the TUN interface with the assigned VIP, routes, app exclusions
     * and DNS. The bridge is stopped before reconfiguration and restarted on the new TUN fd.
     */
    fun reconfigureTunAndStartBridge(
        tunIp: String,
        prefixLen: Int,
        dnsPrimary: String,
        dnsSecondary: String,
        mtu: Int
    ) {
        Log.i(TAG, "Reconfiguring TUN for SESSION_ACK VIP: $tunIp/$prefixLen  dns=$dnsPrimary  mtu=$mtu")

        // If VIP unchanged — restart bridge only, skip full TUN rebuild.
        if (tunIp == tunConfiguredVip && tunPfd != null) {
            Log.i(TAG, "TUN_IP_ASSIGNED: VIP unchanged ($tunIp) — restart bridge only, skip TUN rebuild")
            // Stop the old bridge first, then update its TUN fd, then start a fresh bridge,
            // so only one bridge is active at a time.
            stopBridge()
            tunPfd?.let { MimoBridge.setTunFd(it.fd) }
            startBridge()
            return
        }

        // Stop bridge before the TUN rebuild so the old bridge does not forward
        // packets after the new VIP is known.
        stopBridge()

        reconfiguring = true
        val oldFd = tunPfd  // keep old fd open until new one is ready

        try {
            // Build new TUN with atomic establish() — no placeholder state.
            val builder = Builder()
                .setSession(VPN_SESSION_NAME)
                .setMtu(mtu.coerceIn(576, 9000))
                .addAddress(tunIp, prefixLen)
            applyIpv4Routes(builder)
            builder.addAddress("fdeb:446c:912d::2", 64)
                .addRoute("::", 0)
            applyExcludedApps(builder)
            builder.setBlocking(false)

            if (dnsPrimary.isNotBlank() && dnsPrimary != "0.0.0.0") builder.addDnsServer(dnsPrimary)
            if (dnsSecondary.isNotBlank() && dnsSecondary != "0.0.0.0") {
                builder.addDnsServer(dnsSecondary)
            } else {
                builder.addDnsServer("8.8.8.8")
            }

            val newFd = builder.establish()

            if (newFd != null) {
                // _currentState is not set on this path; ACTIVE comes from the native state
                // callback.
                tunPfd = newFd
                _assignedVip.set(tunIp)
                tunConfiguredVip = tunIp
                tunPrefixLen = prefixLen
                tunMtu = mtu.coerceIn(576, 9000)
                tunDnsServers = listOf(dnsPrimary, dnsSecondary.takeIf { it.isNotBlank() && it != "0.0.0.0" } ?: "8.8.8.8")
                    .filter { it.isNotBlank() && it != "0.0.0.0" }
                serviceRunning = true
                Log.i(TAG, "TUN reconfigured: fd=${newFd.fd}  ip=$tunIp/$prefixLen  mtu=$mtu")

                // Restart bridge on new TUN fd (now with correct VIP + routes)
                startBridge()

                // Close old TUN fd only after the new bridge is running.
                try { oldFd?.close() } catch (e: Exception) {
                    Log.w(TAG, "Error closing old TUN fd after atomic swap: ${e.message}")
                }
            } else {
                Log.e(TAG, "reconfigureTun: establish() returned null")
                // tunPfd still holds the old fd, so the bridge resumes on the previous interface
                // and its routes.
                restoreBridgeOnOldTun()
            }
        } catch (e: Exception) {
            Log.e(TAG, "reconfigureTun failed: ${e.message}", e)
            restoreBridgeOnOldTun()
        } finally {
            reconfiguring = false
        }
    }

    private fun restoreBridgeOnOldTun() {
        // Restore bridge on the old TUN fd to keep the app alive
        try {
            // When tunPfd is null, nothing is restarted.
            tunPfd?.let { fd ->
                MimoBridge.setTunFd(fd.fd)
                startBridge()
                Log.w(TAG, "Bridge restored on old TUN fd=${fd.fd} (full tunnel fallback)")
            }
        } catch (restoreErr: Exception) {
            Log.e(TAG, "restoreBridgeOnOldTun failed: ${restoreErr.message}", restoreErr)
        }
    }

    // ─────────────────────── TUN byte bridge ─────────────────────

    /**
     * Start the bidirectional byte bridge between the TUN fd and MimoBridge.
     *
     * TX: Os.poll()+Os.read() on the TUN fd → MimoBridge.sendPacket()
     * RX: MimoBridge.recvPacketInto() → Os.write() on the TUN fd
     */
    fun startBridge() {
        // The fd is captured once, so both threads keep using it even after tunPfd is replaced.
        val tunPfdLocal = tunPfd
        if (tunPfdLocal == null) {
            Log.w(TAG, "startBridge: tunPfd is null, cannot start bridge")
            return
        }

        if (bridgeActive) {
            Log.d(TAG, "startBridge: already active")
            return
        }
        bridgeActive = true
        val generation = ++bridgeGeneration
        fun running() = bridgeActive && generation == bridgeGeneration

        // Both threads use the same FileDescriptor via Os.read/Os.write.
        val fileDescriptor = tunPfdLocal.fileDescriptor

        Log.i(TAG, "TUN bridge starting (fd=${tunPfdLocal.fd})")

        MimoBridge.setTunFd(tunPfdLocal.fd)

        // TX: TUN fd → MimoBridge.sendPacket
        // Exits on bridgeActive==false (poll times out after 100ms) or fd closure.
        txThread = Thread({
            Log.d(TAG, "TUN bridge TX thread started")
            // As large as the largest MTU the TUN is built with, so no packet is cut short.
            val buf = ByteArray(9000)

            val pollFds = arrayOf(StructPollfd().apply {
                fd = fileDescriptor
                events = OsConstants.POLLIN.toShort()
            })

            while (running()) {
                try {
                    // The 100 ms poll timeout bounds how long the TX loop takes to notice that
                    // bridgeActive was cleared.
                    val ready = Os.poll(pollFds, 100)
                    if (ready > 0) {
                        val n = Os.read(fileDescriptor, buf, 0, buf.size)
                        if (n > 0) {
                            // IPv4-only filter: drop anything that is not IPv4.
                            val ipVersion = (buf[0].toInt() and 0xF0) ushr 4
                            if (ipVersion != 4) {
                                Log.d(TAG, "TUN bridge TX: dropped non-IPv4 pkt ($n B, version=$ipVersion)")
                                continue
                            }
                            // Drop packets whose source IP is not the current VIP.
                            // IPv4 src is at buf[12..15].
                            val expectedVip = _assignedVip.get()
                            if (n >= 16 && expectedVip != null) {
                                // Mask each byte — Kotlin widens byte to Int
                                // via sign-extension, so 0xC0.toByte().toInt() = -64 not 192.
                                val srcIp = "${buf[12].toInt() and 0xFF}." +
                                            "${buf[13].toInt() and 0xFF}." +
                                            "${buf[14].toInt() and 0xFF}." +
                                            "${buf[15].toInt() and 0xFF}"
                                if (srcIp != expectedVip) {
                                    Log.d(TAG, "TUN bridge TX: dropped stale-src pkt $srcIp (want $expectedVip)")
                                    continue
                                }
                            }
                            if (n >= 10) {
                                val proto = when (buf[9].toInt() and 0xFF) {
                                    1 -> "ICMP"; 6 -> "TCP"; 17 -> "UDP"
                                    else -> "proto=${buf[9].toInt() and 0xFF}"
                                }
                                Log.d(TAG, "TUN bridge TX: $n B $proto → sendPacket")
                            }
                            // Copy the packet so the next read does not overwrite it.
                            val pkt = buf.copyOf(n)
                            val txWriteResult = MimoBridge.sendPacket(pkt)
                            // A result other than MIMO_OK is only logged; the packet is not retried.
                            if (txWriteResult != MimoBridge.MIMO_OK) {
                                Log.d(TAG, "TUN bridge TX: sendPacket returned $txWriteResult (pkt=$n B)")
                            }
                        }
                    }
                    // ready == 0 → poll timeout, loop re-checks bridgeActive
                } catch (e: ErrnoException) {
                    val errno = e.errno
                    // EAGAIN means the non-blocking read found nothing after poll, so the loop
                    // simply polls again.
                    if (errno == OsConstants.EAGAIN) {
                        // spurious wakeup — ignore
                    } else if (errno == OsConstants.EBADF || errno == OsConstants.EIO) {
                        Log.d(TAG, "TUN bridge TX: fd closed, exiting")
                        break
                    } else {
                        // For other errors the loop retries after 5 ms unless the bridge is
                        // stopping.
                        if (!bridgeActive) break
                        Log.w(TAG, "TUN bridge TX error (errno=$errno): ${e.message}")
                        try { Thread.sleep(5) } catch (ie: InterruptedException) { break }
                    }
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    if (!bridgeActive) break
                    Log.w(TAG, "TUN bridge TX exception: ${e.message}")
                    try { Thread.sleep(5) } catch (ie: InterruptedException) { break }
                }
            }
            Log.d(TAG, "TUN bridge TX thread stopped")
        }, "PellarioTunTX").also { it.isDaemon = false; it.start() }

        // RX: MimoBridge.recvPacketInto → TUN
        rxThread = Thread({
            Log.d(TAG, "TUN bridge RX thread started")
            val payload = ByteArray(9000)

            while (running()) {
                var batch = 0
                // The inner loop drains every packet available before sleeping. recvPacketInto
                // returns 0 or less when none is queued.
                while (running()) {
                    val n = MimoBridge.recvPacketInto(payload)
                    if (n <= 0) break  // nothing received
                    batch++
                    try {
                        Os.write(fileDescriptor, payload, 0, n)
                    } catch (e: ErrnoException) {
                        val errno = e.errno
                        if (errno == OsConstants.EBADF || errno == OsConstants.EIO) {
                            Log.d(TAG, "TUN bridge RX: fd closed, exiting")
                            // Clearing bridgeActive here also ends the TX loop at its next check,
                            // because both threads share the flag. Any later stopBridge() call
                            // then returns at once, since it sees the bridge as already stopped.
                            // The fd of an older bridge does not stop a newer one.
                            if (running()) bridgeActive = false
                        } else if (bridgeActive) {
                            Log.w(TAG, "TUN bridge RX write error (errno=$errno): ${e.message}")
                        }
                        // For other write failures the packet is dropped and the next round
                        // starts.
                        break
                    } catch (e: InterruptedException) {
                        if (running()) bridgeActive = false
                        break
                    } catch (e: Exception) {
                        if (bridgeActive) Log.w(TAG, "TUN bridge RX exception: ${e.message}")
                        break
                    }
                }
                if (!bridgeActive) break
                // Nothing received in this round → back off briefly
                if (batch == 0) {
                    try { Thread.sleep(50) } catch (ie: InterruptedException) { break }
                }
            }

            Log.d(TAG, "TUN bridge RX thread stopped")
        }, "PellarioTunRX").also { it.isDaemon = false; it.start() }

        updateNotification(VpnState.CONNECTED)
        KeepaliveAlarmReceiver.schedule(this)
    }

    /** Stops the bridge; used by the companion on RECONNECTING. Does not wait for the threads. */
    internal fun stopBridgeInternal() = stopBridge()

    private fun stopBridge() {
        // Repeated calls are no-ops until startBridge runs again.
        if (!bridgeActive) return
        Log.i(TAG, "TUN bridge stopping")
        bridgeActive = false

        // Interrupt both threads so blocked waits return promptly.
        txThread?.interrupt()
        rxThread?.interrupt()
        // The threads are not joined; the references are dropped immediately.
        txThread = null
        rxThread = null

        Log.i(TAG, "TUN bridge stopped")
    }

    /** Closes the TUN ParcelFileDescriptor. */
    private fun closeTunFd() {
        try {
            // tunPfd is nulled even if close() fails, so repeated calls are no-ops.
            tunPfd?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing TUN fd: ${e.message}")
        } finally {
            tunPfd = null

        }
    }

    // ─────────────────────────── Notification ─────────────────────────

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "PellaRio VPN",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "PellaRio VPN connection status"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildNotification(state: VpnState): Notification {
        // PendingIntents must state their mutability on current Android versions.
        val openAppPendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The Disconnect action is handled by onStartCommand as ACTION_DISCONNECT.
        val disconnectIntent = Intent(this, MimoVpnService::class.java).apply {
            action = ACTION_DISCONNECT
        }
        val disconnectPendingIntent = PendingIntent.getService(
            this, 1,
            disconnectIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val (title, text) = when (state) {
            VpnState.CONNECTING   -> "PellaRio" to "Connecting…"
            VpnState.CONNECTED    -> {
                val vip = _assignedVip.get() ?: ""
                "PellaRio" to "Connected  •  $vip"
            }
            VpnState.DISCONNECTED -> "PellaRio" to "Disconnected"
        }

        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(openAppPendingIntent)
            .setOngoing(state == VpnState.CONNECTED || state == VpnState.CONNECTING)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        if (state == VpnState.CONNECTED || state == VpnState.CONNECTING) {
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Disconnect",
                disconnectPendingIntent
            )
        }

        return builder.build()
    }

    /**
     * Updates the notification to the given state.
     * Always executes sequentially on the calling thread — no async queue.
     * Non-disconnected states are posted via startForeground(); if that fails,
     * the notification is posted directly.
     */
    private fun updateNotification(state: VpnState) {
        val notification = buildNotification(state)
        if (state != VpnState.DISCONNECTED) {
            try {
                // startForeground can throw. The notification is then posted directly, and the
                // service's foreground status is left as it was.
                startForeground(NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                notificationManager.notify(NOTIFICATION_ID, notification)
            }
            return
        }
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
}

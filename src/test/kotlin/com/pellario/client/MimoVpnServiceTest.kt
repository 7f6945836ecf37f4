/*
 * Runs MimoVpnService through its start intents and checks what it builds: TUNs recorded by
 * ShadowVpnServiceBuilder, the service's static status getters, the foreground notification,
 * scheduled alarms, and packets carried between a TUN and the core through MimoBridge. Most tests
 * use Harness.connect, which returns once the service is ACTIVE with the VIP on a TUN. They then
 * feed core events through MimoBridge.dispatchEvent or write packets on the kernel side of a TUN.
 * Teardown paths share assertTornDown, and the restart tests pass a null intent, as Android does
 * when it restarts a killed service.
 */
package com.pellario.client

import android.app.AlarmManager
import com.pellario.client.Harness.CONFIG
import com.pellario.client.Harness.app
import com.pellario.client.Harness.call
import com.pellario.client.Harness.echoRequest
import com.pellario.client.Harness.vipTun
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** MimoVpnService, started by its intents, on the stand-ins for the core and the TUN. */
@RunWith(RobolectricTestRunner::class)
class MimoVpnServiceTest {
    @Before fun setUp() = Harness.reset()
    @After fun tearDown() = Harness.tearDown()

    /**
     * Fails with a NullPointerException when no VIP is assigned.
     */
    private fun vip() = MimoVpnService.getAssignedVip()!!
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun assertTornDown(controller: org.robolectric.android.controller.ServiceController<MimoVpnService>) {
        // Waits until the service has stopped itself, then requires DISCONNECTED, not running, and
        // no alarm left. The one alarm set while connected must therefore be cancelled on every
        // teardown path.
        Harness.waitFor("teardown") { shadowOf(controller.get()).isStoppedBySelf }
        assertEquals("DISCONNECTED", MimoVpnService.getCurrentState())
        assertFalse(MimoVpnService.isRunning())
        assertTrue(alarms().isEmpty())
    }

    @Test fun connectFromTheChannelReachesActiveOnTheCoresTun() {
        val activity = Harness.launch().get()
        Harness.grantVpn()
        call(activity, "connect", mapOf("configJson" to CONFIG))
        // The channel's connect only records a start request; runService plays Android delivering
        // it to the service.
        val controller = Harness.runService(Harness.nextStartedService())
        Harness.awaitActive()

        val tun = vipTun()!!
        // The MTU comes from the config's tun_mtu of 1400. Full tunnel routes both address
        // families through the TUN.
        assertEquals(1400, tun.mtu)
        assertEquals(listOf("10.77.0.1", "8.8.8.8"), tun.dnsServers)
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        val status = call(activity, "getStatus").value as Map<*, *>
        assertEquals("ACTIVE", status["state"])
        assertEquals(true, status["running"])
        assertEquals(vip(), status["vip"])
        assertEquals("vpn.example.test", status["external_ip"])
        // The config handed to the core gains platform "android" and a device_id of 32 lowercase
        // hex characters, the same shape getDeviceId returns.
        val sentToCore = JSONObject(MimoBridge.getLastConfigJson()!!)
        assertEquals("android", sentToCore.getString("platform"))
        assertTrue(sentToCore.getString("device_id").matches(Regex("[0-9a-f]{32}")))
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Disconnect", notification.actions.single().title)
        assertEquals(1, alarms().size)
    }

    @Test fun splitTunnelExcludesThePrefixesOfTheRoutesFile() {
        val routes = File(app.cacheDir, "routes.json")
        routes.writeText("""{"ru_prefixes":["5.8.0.0/16","31.13.0.0/17"],"ru_complement":["0.0.0.0/5"]}""")
        Harness.connect("routing_mode" to "split_tunnel_ru", "routes_file" to routes.path)
        // Only ru_prefixes become excluded routes, and ru_complement leaves no trace in the
        // assertions. The default route stays in place, with the exclusions carved out of it.
        assertEquals(listOf("5.8.0.0/16", "31.13.0.0/17"), vipTun()!!.excludedRoutes)
        assertTrue("0.0.0.0/0" in vipTun()!!.routes)

        // Advancing the main looper by two seconds runs delayed work that establishes another TUN.
        // That TUN must keep the VIP, add the IPv6 address, and repeat the exclusions, MTU and
        // DNS.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        val deferred = Harness.tuns().last()
        assertEquals(listOf("${vip()}/16", "fdeb:446c:912d::2/64"), deferred.addresses)
        assertEquals(listOf("5.8.0.0/16", "31.13.0.0/17"), deferred.excludedRoutes)
        assertEquals(1400, deferred.mtu)
        assertEquals(listOf("10.77.0.1", "8.8.8.8"), deferred.dnsServers)
    }

    @Test fun splitTunnelWithoutRoutesFileTakesTheAppAsset() {
        Harness.connect("routing_mode" to "split_tunnel_ru")
        val asset = JSONObject(app.assets.open("flutter_assets/assets/routes_ru.json").reader().readText())
        val prefixes = asset.getJSONArray("prefixes_aggregated")
        // Without routes_file, prefixes_aggregated from the bundled asset is excluded, in file
        // order.
        assertEquals((0 until prefixes.length()).map { prefixes.getString(it) }, vipTun()!!.excludedRoutes)
    }

    @Test fun excludedAppsBypassTheTunnel() {
        Harness.install("com.example.bank")
        Harness.connect("excluded_packages" to arrayListOf("com.example.bank", "com.example.missing"))
        // The app's own package always comes first. A package that is not installed is dropped
        // from the TUN but kept in preferences exactly as requested.
        assertEquals(listOf("com.pellario.client", "com.example.bank"), vipTun()!!.disallowedApps)
        assertEquals("""["com.example.bank","com.example.missing"]""",
            app.getSharedPreferences("mimo_adb", 0).getString("excluded_packages", null))
    }

    @Test fun notificationDisconnectTearsDown() {
        val controller = Harness.connect()
        // The notification's single action fires a pending intent. The start it records is then
        // delivered through runService.
        shadowOf(controller.get()).lastForegroundNotification.actions.single().actionIntent.send()
        Harness.runService(Harness.nextStartedService())
        assertTornDown(controller)
        assertNull(MimoVpnService.getAssignedVip())
    }

    @Test fun revokeTearsDown() {
        val controller = Harness.connect()
        // Called directly, as the system does when another VPN takes over or the user revokes
        // consent.
        controller.get().onRevoke()
        assertTornDown(controller)
    }

    @Test fun fatalCoreErrorTearsDown() {
        Harness.grantVpn()
        // An invalid token makes the core fail with a fatal error, and its message becomes
        // getLastError.
        val refused = CONFIG.replace("dG9rZW4=", "not base64!")
        val controller = Harness.runService(Harness.connectIntent(refused))
        assertTornDown(controller)
        assertEquals("server refused the token", MimoVpnService.getLastError())
        assertTrue(MimoVpnService.getLastErrorFatal())
    }

    @Test fun connectWithoutVpnPermissionEndsDisconnected() {
        Harness.grantVpn(false)
        Harness.runService(Harness.connectIntent())
        Harness.waitFor("DISCONNECTED") { MimoVpnService.getCurrentState() == "DISCONNECTED" }
        // Without permission, the service reaches DISCONNECTED without establishing any TUN.
        assertTrue(Harness.tuns().isEmpty())
        assertFalse(MimoVpnService.isRunning())
    }

    @Test fun restartAfterAKillReconnectsWithTheSavedConfig() {
        Harness.install("com.example.bank")
        // commit writes synchronously, so the restarted service reads these values when the null
        // intent arrives. Routing mode is not saved and falls back to full_tunnel.
        app.getSharedPreferences("mimo_adb", 0).edit().putString("last_config_json", CONFIG)
            .putString("excluded_packages", """["com.example.bank"]""").commit()
        Harness.grantVpn()
        Harness.runService(null)
        Harness.awaitActive()
        assertEquals(listOf("com.pellario.client", "com.example.bank"), vipTun()!!.disallowedApps)
        assertEquals("full_tunnel", MimoVpnService.getRoutingMode())
    }

    @Test fun restartAfterAKillWithoutConfigStops() {
        val controller = Harness.runService(null)
        // With no saved config the service stops inside the first start command, so no wait is
        // needed.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(Harness.tuns().isEmpty())
    }

    @Test fun bridgeCarriesAnEchoBothWaysAndItsStatsShow() {
        Harness.connect()
        val activity = Harness.launch().get()
        val tun = vipTun()!!
        tun.kernelWrite(echoRequest(vip()))
        // The reply is an echo reply (type 0 at byte 20) whose destination, bytes 16..19, equals
        // the request's source. Each direction counts 28 bytes in the session stats.
        val reply = tun.kernelRead(3000)!!
        assertEquals(28, reply.size)
        assertEquals(0, reply[20].toInt())
        assertArrayEquals(echoRequest(vip()).copyOfRange(12, 16), reply.copyOfRange(16, 20))
        val status = call(activity, "getStatus").value as Map<*, *>
        assertEquals(28L, status["bytes_up_session"])
        assertEquals(28L, status["bytes_down_session"])
    }

    @Test fun bridgeCarriesPacketsAsLargeAsTheAssignedMtu() {
        Harness.connect("config_json" to CONFIG.replace("1400", "3000"))
        val big = echoRequest(vip()).copyOf(2500)
        // The length field is big-endian: 2500 is 0x09C4, so byte 2 gets 9 and byte 3 gets 196.
        // The packet must cross both ways unsplit under the 3000 MTU.
        big[2] = (2500 shr 8).toByte(); big[3] = (2500 and 0xFF).toByte()
        vipTun()!!.kernelWrite(big)
        assertEquals(2500, vipTun()!!.kernelRead(3000)!!.size)
    }

    @Test fun bridgeDropsNonIpv4AndStaleSources() {
        Harness.connect()
        val tun = vipTun()!!
        // A source other than the VIP and a version-6 header are both dropped before reaching the
        // core. Only the later valid packet is counted, giving 28 bytes sent.
        tun.kernelWrite(echoRequest("10.77.0.2"))
        tun.kernelWrite(echoRequest(vip(), version = 6))
        assertNull(tun.kernelRead(300))
        tun.kernelWrite(echoRequest(vip()))
        assertNotNull(tun.kernelRead(3000))
        assertEquals(28L, MimoVpnService.getBytesSentSession())
    }

    @Test fun reconnectingStopsTheBridge() {
        Harness.connect()
        val tun = vipTun()!!
        MimoBridge.dispatchEvent(MimoBridge.MIMO_EVT_STATE_CHANGED, """{"state_name":"RECONNECTING","prev_state_name":"ACTIVE"}""")
        assertEquals("RECONNECTING", MimoVpnService.getCurrentState())
        // Gives the bridge threads time to stop before the write that must go unanswered.
        Thread.sleep(300)
        tun.kernelWrite(echoRequest(vip()))
        assertNull(tun.kernelRead(300))
    }

    @Test fun theSameVipAgainRestartsTheBridgeOnTheSameTun() {
        Harness.connect()
        val tuns = Harness.tuns().size
        // Announcing the current VIP again reuses the existing TUN, so the count stays the same,
        // and restarts the bridge. The thread count by name proves that the old TX and RX threads
        // ended.
        MimoBridge.dispatchEvent(MimoBridge.MIMO_EVT_TUN_IP_ASSIGNED, """{"tun_ip":"${vip()}"}""")
        Harness.idle()
        assertEquals(tuns, Harness.tuns().size)
        vipTun()!!.kernelWrite(echoRequest(vip()))
        assertNotNull(vipTun()!!.kernelRead(3000))
        Harness.waitFor("one TX and one RX thread") {
            Thread.getAllStackTraces().keys.count { it.name == "PellarioTunTX" || it.name == "PellarioTunRX" } == 2
        }
    }

    @Test fun coreEventsReachTheListenerAndTheStatus() {
        val seen = mutableListOf<String>()
        MimoBridge.setEventListener(object : MimoBridge.EventListener {
            override fun onStateChanged(state: String, stateName: String, prevState: String, prevStateName: String) { seen += "state $stateName" }
            override fun onTunIpAssigned(tunIp: String, prefixLen: Int, dnsPrimary: String, dnsSecondary: String, mtu: Int, sessionIdHex: String) {}
            override fun onStatsUpdate(bytesSentSession: Long, bytesRecvSession: Long, txBps: Int, rxBps: Int, quotaRemaining: Long, sessionAgeSec: Int) {
                seen += "stats $txBps $quotaRemaining"
            }
            override fun onFingerprintChanged(fpId: String, fpName: String, ja3: String, ja4: String) { seen += "fp $fpId" }
            override fun onPacketReady() { seen += "packet" }
            override fun onError(code: Int, name: String, message: String, fatal: Boolean) { seen += "error $code $fatal" }
            override fun onKeyRotated(rotateCounter: Int, rotateSeq: Long) { seen += "key $rotateCounter $rotateSeq" }
        })
        try {
            MimoBridge.dispatchEvent(MimoBridge.MIMO_EVT_FINGERPRINT_CHANGED, """{"fp_id":"safari_17"}""")
            MimoBridge.dispatchEvent(MimoBridge.MIMO_EVT_KEY_ROTATED, """{"rotate_counter":3,"rotate_seq":42}""")
            MimoBridge.dispatchEvent(MimoBridge.MIMO_EVT_PACKET_READY, null)
            MimoBridge.dispatchEvent(MimoBridge.MIMO_EVT_STATS_UPDATE, """{"tx_bps":800,"session_age_sec":9}""")
            MimoBridge.dispatchEvent(MimoBridge.MIMO_EVT_ERROR, """{"name":"TLS_FAIL","message":"handshake","fatal":"true"}""")
            MimoBridge.dispatchEvent(MimoBridge.MIMO_EVT_STATE_CHANGED, """{"prev_state_name":"ACTIVE"}""")
        } finally {
            // Restores the null listener even if a dispatch throws, so later tests get no events
            // from this one.
            MimoBridge.setEventListener(null)
        }
        // Missing fields take defaults: quota becomes Long.MAX_VALUE and the error code -99, and a
        // fatal given as the string "true" arrives as false. The state event without state_name
        // reaches no listener.
        assertEquals(listOf("fp safari_17", "key 3 42", "packet", "stats 800 ${Long.MAX_VALUE}", "error -99 false"), seen)
        // The fingerprint event also sets MimoBridge.activeProfileId. Stats and error fields reach
        // the service's getters, while the state stays IDLE.
        assertEquals("safari_17", MimoBridge.activeProfileId)
        assertEquals(800, MimoVpnService.getTxBps())
        assertEquals(9, MimoVpnService.getSessionAgeSec())
        assertEquals("handshake", MimoVpnService.getLastError())
        assertFalse(MimoVpnService.getLastErrorFatal())
        assertEquals("IDLE", MimoVpnService.getCurrentState())
    }
}

/*
 * Drives each ADB command through Harness.broadcast, which sends the receiver's action with a
 * "cmd" extra and idles the main looper, so the receiver has finished before any assertion runs.
 * Results are read back from three places: messages logged under the PellarioAdb tag, the
 * "mimo_adb" and FlutterSharedPreferences files, and the intents the app asked Android to start.
 * Each test starts from Harness.reset, so MimoBridge holds no config and the log is empty.
 * Commands such as connect and selftest read what an earlier set_profile or import_profile left in
 * SharedPreferences.
 */
package com.pellario.client

import com.pellario.client.Harness.CONFIG
import com.pellario.client.Harness.app
import com.pellario.client.Harness.broadcast
import com.pellario.client.Harness.grantVpn
import com.pellario.client.Harness.nextStartedService
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ADB_CMD broadcast, delivered to the receiver that the manifest registers. */
@RunWith(RobolectricTestRunner::class)
class AdbCommandReceiverTest {
    @Before fun setUp() = Harness.reset()
    @After fun tearDown() = Harness.tearDown()

    /**
     * Only the message texts, in logging order, so a test can check membership or take the last
     * entry as the newest answer.
     */
    private fun logs() = Harness.logs("PellarioAdb")
    /**
     * A null result means no profile was ever persisted, which the failure tests rely on to prove
     * that nothing was written.
     */
    private fun stored() = app.getSharedPreferences("mimo_adb", 0).getString("last_config_json", null)

    @Test fun pingAndStatus() {
        broadcast("ping")
        assertTrue("pong" in logs())
        // The command is padded and upper-cased, so the receiver must trim it and ignore case
        // before matching. Its answer is one JSON log line, which is why the last message is
        // parsed.
        broadcast(" STATUS ")
        val status = JSONObject(logs().last())
        assertEquals("IDLE", status.getString("state"))
        assertEquals(false, status.getBoolean("running"))
        assertEquals(0, status.getLong("bytes_in"))
    }

    /**
     * set_profile writes the same string, unchanged, both to preferences and to MimoBridge's
     * in-memory copy.
     */
    @Test fun setProfileStoresTheConfig() {
        broadcast("set_profile", "config_json" to CONFIG)
        assertEquals(CONFIG, stored())
        assertEquals(CONFIG, MimoBridge.getLastConfigJson())
    }

    /**
     * A config holding only a token is rejected before anything is stored, and the log line pins
     * the exact reason.
     */
    @Test fun setProfileWithoutServerHostStoresNothing() {
        broadcast("set_profile", "config_json" to """{"token_b64":"dG9rZW4="}""")
        assertNull(stored())
        assertTrue("set_profile failed: server_host field is missing in config_json" in logs())
    }

    /**
     * The link carries the token as userinfo, host and port as authority, and name, fp and cert as
     * query parameters. The expected id has the host's dots turned into underscores and the port
     * appended. fp is stored as fp_id in the Flutter profile and as fingerprint_id in the core
     * config, and cert becomes cert_sha256_pin.
     */
    @Test fun importProfileWritesTheFlutterProfileAndTheCoreConfig() {
        broadcast("import_profile", "mimo_link" to "mimo://dG9rZW4=@vpn.example.test:8443?name=Home&fp=firefox_120&cert=ab12")
        val flutter = app.getSharedPreferences("FlutterSharedPreferences", 0)
        val id = "adb_vpn_example_test_8443"
        assertEquals(id, flutter.getString("flutter.active_profile_id", null))
        val profile = JSONObject(flutter.getString("flutter.vpn_profile_$id", null)!!)
        assertEquals("Home", profile.getString("name"))
        assertEquals("firefox_120", profile.getString("fp_id"))
        val config = JSONObject(stored()!!)
        assertEquals("vpn.example.test", config.getString("server_host"))
        assertEquals(8443, config.getInt("server_port"))
        assertEquals("dG9rZW4=", config.getString("token_b64"))
        assertEquals("firefox_120", config.getString("fingerprint_id"))
        assertEquals("ab12", config.getString("cert_sha256_pin"))
        assertEquals(stored(), MimoBridge.getLastConfigJson())
    }

    /**
     * A link without userinfo ends the import before any core config is stored.
     */
    @Test fun importProfileWithoutTokenStoresNothing() {
        broadcast("import_profile", "mimo_link" to "mimo://vpn.example.test:8443")
        assertNull(stored())
        assertTrue("import_profile failed: no token in URI userinfo" in logs())
    }

    /**
     * With permission held, the receiver starts MimoVpnService directly. routing_mode becomes
     * full_tunnel when no extra is given.
     */
    @Test fun connectWithInlineConfig() {
        grantVpn()
        broadcast("connect", "config_json" to CONFIG)
        val start = nextStartedService()!!
        assertEquals(MimoVpnService.ACTION_CONNECT, start.action)
        assertEquals(CONFIG, start.getStringExtra("config_json"))
        assertEquals("full_tunnel", start.getStringExtra("routing_mode"))
    }

    /**
     * When prepare asks for the consent dialog, no service starts. Instead MainActivity is
     * launched with the prepare-and-connect action, and the config and routing mode travel along
     * as extras.
     */
    @Test fun connectWithoutPermissionGoesThroughMainActivity() {
        grantVpn(false)
        broadcast("connect", "config_json" to CONFIG, "routing_mode" to "split_tunnel_ru")
        assertNull(nextStartedService())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AdbCommandReceiver.ACTION_ADB_PREPARE_AND_CONNECT, started.action)
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(CONFIG, started.getStringExtra("config_json"))
        assertEquals("split_tunnel_ru", started.getStringExtra("routing_mode"))
    }

    /**
     * config_file is a name looked up in the app's cache dir. The newline written after the JSON
     * must not reach the intent, since the started intent must carry CONFIG exactly.
     */
    @Test fun connectWithConfigFileInCacheDir() {
        grantVpn()
        File(app.cacheDir, "profile.json").writeText("$CONFIG\n")
        broadcast("connect", "config_file" to "profile.json")
        assertEquals(CONFIG, nextStartedService()!!.getStringExtra("config_json"))

        // A missing file starts nothing. Only the start of the failure message is pinned, so the
        // rest may carry details.
        broadcast("connect", "config_file" to "missing.json")
        assertNull(nextStartedService())
        assertTrue(logs().any { it.startsWith("connect failed: config_file not found") })
    }

    /**
     * The reset clears the in-memory copy, so a connect without config extras has to fall back to
     * preferences.
     */
    @Test fun connectWithTheStoredProfile() {
        grantVpn()
        broadcast("set_profile", "config_json" to CONFIG)
        Harness.reset() // a new process: only SharedPreferences keep the profile
        broadcast("connect")
        assertEquals(CONFIG, nextStartedService()!!.getStringExtra("config_json"))
        assertTrue("connect: loaded config from SharedPreferences" in logs())
    }

    @Test fun connectWithNoProfileStartsNothing() {
        grantVpn()
        broadcast("connect")
        assertNull(nextStartedService())
        assertTrue(logs().any { it.startsWith("connect failed: no profile configured") })
    }

    /**
     * disconnect needs neither permission nor a profile; it only sends the disconnect action to
     * the service.
     */
    @Test fun disconnect() {
        broadcast("disconnect")
        assertEquals(MimoVpnService.ACTION_DISCONNECT, nextStartedService()!!.action)
    }

    /**
     * The whole report is one log line, with check results joined by "; ". The expected text pins
     * each check's wording, including the core version and the JA3 line.
     */
    @Test fun selftestWithoutProfile() {
        broadcast("selftest")
        assertEquals(
            "selftest FAIL: core version: 0.0.0-stand-in; SKIP: no profile configured (import a mimo:// link first); " +
                "FAIL: JA3 SKIP: the stand-in core has no TLS stack",
            logs().last())
    }

    /**
     * A config with only server_host passes set_profile, yet selftest's validation rejects it, so
     * the two checks differ.
     */
    @Test fun selftestValidatesTheProfile() {
        broadcast("set_profile", "config_json" to CONFIG)
        broadcast("selftest")
        assertTrue(logs().last().contains("config validation: OK"))

        broadcast("set_profile", "config_json" to """{"server_host":"vpn.example.test"}""")
        broadcast("selftest")
        assertTrue(logs().last().contains("FAIL: config validation returned false"))
    }

    /**
     * A broadcast with no cmd extra and one with an unknown command both only log; neither a
     * service nor an activity is started.
     */
    @Test fun emptyAndUnknownCommandsAreIgnored() {
        broadcast(null)
        broadcast("reboot")
        assertTrue("Empty or missing 'cmd' extra — ignored" in logs())
        assertTrue("Unknown command: 'reboot'" in logs())
        assertNull(nextStartedService())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

/*
 * Tests that boot and package-replaced broadcasts start the VPN service with the stored config,
 * and that the keepalive alarm probes the core while connected. Each test writes preferences,
 * sends a broadcast and then idles so the receivers run before any assertions. Harness.reset and
 * Harness.tearDown run around every test.
 */
package com.pellario.client

import android.app.AlarmManager
import android.content.Intent
import com.pellario.client.Harness.CONFIG
import com.pellario.client.Harness.app
import com.pellario.client.Harness.idle
import com.pellario.client.Harness.nextStartedService
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BootReceiver and KeepaliveAlarmReceiver, as the manifest registers them. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    @Before fun setUp() = Harness.reset()
    @After fun tearDown() = Harness.tearDown()

    /**
     * commit() writes synchronously, so the receiver sees the values when the broadcast arrives. A
     * null config removes the key.
     */
    private fun store(autoConnect: Boolean, config: String?) =
        app.getSharedPreferences("mimo_adb", 0).edit()
            .putBoolean("auto_connect", autoConnect).putString("last_config_json", config).commit()

    private fun send(action: String) {
        app.sendBroadcast(Intent(action))
        // Idling lets the queued broadcast reach its receiver, and any service start it makes,
        // before the caller checks the result.
        idle()
    }

    @Test fun bootStartsTheVpnWithTheStoredConfig() {
        store(true, CONFIG)
        send(Intent.ACTION_BOOT_COMPLETED)
        val start = nextStartedService()!!
        assertEquals(MimoVpnService.ACTION_CONNECT, start.action)
        assertEquals(CONFIG, start.getStringExtra("config_json"))
        send(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals(CONFIG, nextStartedService()!!.getStringExtra("config_json"))
    }

    /**
     * Auto-connect off with a config, and auto-connect on without one, must both leave no service
     * started.
     */
    @Test fun bootStartsNothingWithoutAutoConnectOrConfig() {
        store(false, CONFIG)
        send(Intent.ACTION_BOOT_COMPLETED)
        store(true, null)
        send(Intent.ACTION_BOOT_COMPLETED)
        assertNull(nextStartedService())
    }

    @Test fun keepaliveProbesTheCoreWhileRunningAndIsCancelledAfter() {
        val controller = Harness.connect()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        alarms.fireAlarm(alarm)
        idle()
        assertTrue("Keepalive: Rust Core probed successfully (v=0.0.0-stand-in)" in Harness.logs("PellarioKeepalive"))
        // After the probe the test expects exactly one alarm still scheduled.
        assertEquals(1, alarms.scheduledAlarms.size)

        Harness.runService(Intent(app, MimoVpnService::class.java).setAction(MimoVpnService.ACTION_DISCONNECT))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // The alarm fired just before it was cancelled.
        app.sendBroadcast(Intent(app, KeepaliveAlarmReceiver::class.java).setAction("com.pellario.client.KEEPALIVE_ALARM"))
        idle()
        assertTrue("Keepalive alarm fired — VPN not running, cancelling alarm" in Harness.logs("PellarioKeepalive"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // A receiver that finds the VPN down also stops the service itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}

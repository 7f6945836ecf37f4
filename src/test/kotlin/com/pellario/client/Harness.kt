/*
 * Gives the tests one shared path into the app. reset and tearDown bracket each test; broadcast,
 * launch and dart drive the entry points; runService and connect act as Android starting
 * MimoVpnService. Most steps end by idling the main looper so that posted work has run, and
 * waitFor repeats that idle until a condition holds, for work done on other threads. The services
 * list ties runService to tearDown: it records each controller built, so later starts reach the
 * running instance and tearDown can destroy it. TUNs established through ShadowVpnServiceBuilder
 * collect in one list that tuns and vipTun read.
 */
package com.pellario.client

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.pellario.client.tun.ShadowVpnServiceBuilder
import io.flutter.plugin.common.DartReply
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/** Shared steps: Robolectric plays Android; the stand-ins play Dart, the core and the TUN. */
object Harness {
    /**
     * Method channel name; dart and call send every UI request on it.
     */
    const val CHANNEL = "com.pellario.client/vpn"
    /**
     * Base profile. Tests derive variants with String.replace, which changes every occurrence, so
     * the token and "1400" appear here only where a variant means to change them.
     */
    const val CONFIG = """{"server_host":"vpn.example.test","server_port":443,"token_b64":"dG9rZW4=","fingerprint_id":"chrome_146_win","tun_mtu":1400}"""
    /**
     * Filled by runService; tearDown destroys only the controller whose service is still the live
     * instance.
     */
    private val services = mutableListOf<ServiceController<MimoVpnService>>()

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Run before each test: the state a freshly started process has. */
    fun reset() {
        // lastConfigJson is private on the MimoBridge object, which outlives a single test, so
        // reflection clears it. Without this, one test's config would leak into the next.
        MimoBridge::class.java.getDeclaredField("lastConfigJson").apply { isAccessible = true }.set(MimoBridge, null)
        MainActivity.sharedChannel = null
        ShadowVpnServiceBuilder.established.clear()
        ShadowLog.clear()
    }

    /** Run after each test: Android destroys the services that a test started. */
    fun tearDown() {
        // Comparing against getInstance skips controllers whose service is no longer the running
        // instance. The idle afterwards lets work posted during destruction run before the next
        // test.
        services.forEach { if (MimoVpnService.getInstance() === it.get()) it.destroy() }
        services.clear()
        idle()
    }

    /**
     * A null prepare result means permission is held; a PREPARE intent makes the app go through
     * the system consent dialog.
     */
    fun grantVpn(granted: Boolean = true) =
        ShadowVpnService.setPrepareResult(if (granted) null else Intent("android.net.vpn.PREPARE"))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls on wall-clock time. Each round idles the main looper so posted callbacks run, then
     * sleeps 10 ms so background threads can progress, which gives at most about 500 rounds with
     * the default 5000 ms.
     */
    fun waitFor(what: String, timeoutMs: Long = 5000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /**
     * setPackage keeps the launch inside the app, and setup drives the activity through creation
     * and resume before it is returned.
     */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setPackage(app.packageName)).setup()

    /** Dart calls the channel; the reply fills in when the handler answers. */
    fun dart(activity: MainActivity, method: String, arguments: Any? = null): DartReply =
        activity.flutterEngine!!.dartExecutor.binaryMessenger.callFromDart(CHANNEL, method, arguments)

    /** Dart calls the channel and waits for the answer. */
    fun call(activity: MainActivity, method: String, arguments: Any? = null): DartReply =
        dart(activity, method, arguments).also { reply -> waitFor("an answer to $method") { reply.isAnswered } }

    /**
     * Every message the app pushed to Dart, as method and argument pairs, in sending order.
     */
    fun sentToDart(activity: MainActivity) =
        activity.flutterEngine!!.dartExecutor.binaryMessenger.sentToDart.map { it.second.method to it.second.arguments }

    fun broadcast(cmd: String?, vararg extras: Pair<String, String>) {
        // Addressed to this package so the manifest-registered receiver gets it. A null cmd leaves
        // the extra absent, which is the empty-command case.
        val intent = Intent(AdbCommandReceiver.ACTION).setPackage(app.packageName)
        if (cmd != null) intent.putExtra("cmd", cmd)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        app.sendBroadcast(intent)
        idle()
    }

    fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Registers a package under a label. launchable adds an activity named "<package>.Main" with a
     * MAIN/LAUNCHER filter, so launcher queries find it.
     */
    fun install(packageName: String, label: String = packageName, launchable: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        if (launchable) {
            val activity = ComponentName(packageName, "$packageName.Main")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    fun nextStartedService(): Intent? = shadowOf(app).nextStartedService

    /** Android runs a start that the app recorded, creating the service when it is not running. */
    fun runService(intent: Intent?): ServiceController<MimoVpnService> {
        // The first start builds the service, creates it and delivers startId 1, then records the
        // controller. A later start goes to the live instance with startId 2. A null intent
        // imitates Android restarting a killed service.
        val running = services.firstOrNull { MimoVpnService.getInstance() === it.get() }
            ?: return Robolectric.buildService(MimoVpnService::class.java, intent).create().startCommand(0, 1).also { services.add(it) }
        running.get().onStartCommand(intent, 0, 2)
        idle()
        return running
    }

    fun connectIntent(config: String = CONFIG): Intent =
        Intent(app, MimoVpnService::class.java).setAction(MimoVpnService.ACTION_CONNECT)
            .putExtra(MimoVpnService.EXTRA_CONFIG_JSON, config)

    /** Connects through the service's CONNECT intent and waits until the core's VIP is on a TUN. */
    fun connect(vararg extras: Pair<String, Any>): ServiceController<MimoVpnService> {
        grantVpn()
        val intent = connectIntent()
        // ArrayList values become string-list extras and every other value is cast to String, so a
        // value of any other type fails here.
        extras.forEach { (k, v) -> if (v is ArrayList<*>) intent.putStringArrayListExtra(k, ArrayList(v.map { it as String })) else intent.putExtra(k, v as String) }
        val controller = runService(intent)
        awaitActive()
        return controller
    }

    /** Waits until the start thread is done and the core's VIP is on a TUN. */
    fun awaitActive() = waitFor("ACTIVE on the VIP's TUN") {
        // All three must hold. The PERF log line marks the end of the start work, which the state
        // and the TUN alone do not show.
        MimoVpnService.getCurrentState() == "ACTIVE" && vipTun() != null &&
            logs("PellarioVPN").any { it.startsWith("PERF startTunnel total") }
    }

    fun tuns() = ShadowVpnServiceBuilder.established

    fun vipTun() = MimoVpnService.getAssignedVip()?.let { vip -> tuns().lastOrNull { "$vip/16" in it.addresses } }

    /** An IPv4 ICMP echo request from src to 8.8.8.8. */
    fun echoRequest(src: String, version: Int = 4): ByteArray {
        val p = ByteArray(28)
        p[0] = ((version shl 4) or 5).toByte(); p[3] = 28; p[8] = 64; p[9] = 1
        src.split(".").forEachIndexed { i, b -> p[12 + i] = b.toInt().toByte() }
        byteArrayOf(8, 8, 8, 8).copyInto(p, 16)
        p[20] = 8
        return p
    }
}

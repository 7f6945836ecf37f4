/*
 * Exercises MainActivity's method channel the way the UI would: each test launches the activity,
 * sends a method with Harness.call or Harness.dart, and checks the reply's value or error code. It
 * also checks the side effects Android records: started activities, started services and
 * preferences. Calls that wait on the user stay pending under dart until answerDialog hands the
 * VPN consent result back to the activity. Deep links and the ADB UI commands are checked the
 * other way round, through the messages the activity pushes to Dart.
 */
package com.pellario.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.pellario.client.Harness.CONFIG
import com.pellario.client.Harness.app
import com.pellario.client.Harness.broadcast
import com.pellario.client.Harness.call
import com.pellario.client.Harness.dart
import com.pellario.client.Harness.grantVpn
import com.pellario.client.Harness.install
import com.pellario.client.Harness.launch
import com.pellario.client.Harness.nextStartedService
import com.pellario.client.Harness.sentToDart
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The method channel that the Flutter UI calls, on a MainActivity launched from the manifest. */
@RunWith(RobolectricTestRunner::class)
class MainActivityChannelTest {
    @Before fun setUp() = Harness.reset()
    @After fun tearDown() = Harness.tearDown()

    /**
     * Token as userinfo, host and port as authority, display name as query.
     */
    private val link = "mimo://dG9rZW4=@vpn.example.test:8443?name=Home"

    @Test fun deviceIdIsTheFirstHalfOfHmacSha256OfAndroidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Fixed for this ANDROID_ID, so any change in how the id is derived shows up here. 32 hex
        // characters are 16 bytes, half of a 32-byte SHA-256 output.
        assertEquals("4cdbe7d99e21688ca773ffbd19144667", call(launch().get(), "getDeviceId").value)
    }

    @Test fun deviceNameAndAbi() {
        val activity = launch().get()
        assertEquals(Build.MODEL, call(activity, "getDeviceName").value)
        assertEquals(Build.SUPPORTED_ABIS[0], call(activity, "getAbi").value)
    }

    @Test fun installPermissionIsQueriedAndItsSettingOpened() {
        val activity = launch().get()
        // The shadow package manager starts with install requests not allowed, so the first answer
        // is false.
        assertEquals(false, call(activity, "canInstallApk").value)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call(activity, "canInstallApk").value)

        call(activity, "openInstallApkSettings")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:com.pellario.client", opened.dataString)
    }

    @Test fun installApkOpensTheInstallerOnAFileProviderUri() {
        val activity = launch().get()
        val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
        assertNull(call(activity, "installApk", mapOf("path" to apk.path)).errorCode)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The file in cacheDir appears under the provider's "cache" path segment. The read-grant
        // flag lets the installer open a URI it has no other permission for.
        assertEquals("content://com.pellario.client.fileprovider/cache/update.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A missing path argument and a nonexistent file each return an error code, and neither
        // starts an activity.
        assertEquals("INVALID_ARGS", call(activity, "installApk", emptyMap<String, Any>()).errorCode)
        assertEquals("APK_NOT_FOUND", call(activity, "installApk", mapOf("path" to "/missing.apk")).errorCode)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun installedAppsAreTheLaunchableOnesSortedByLabel() {
        install("com.example.zeta", "Zeta", launchable = true)
        install("com.example.alpha", "Alpha", launchable = true)
        install("com.example.service", "Background", launchable = false)
        val apps = call(launch().get(), "getInstalledApps").value as List<*>
        // The background package has no launcher entry and is left out. The app itself has one, so
        // the list sorted by label holds the app's own label between Alpha and Zeta.
        assertEquals(listOf("Alpha", "PellaRio", "Zeta"), apps.map { (it as Map<*, *>)["appName"] })
        assertEquals("com.example.alpha", (apps[0] as Map<*, *>)["packageName"])
    }

    @Test fun prepareAnswersTrueWhenGrantedOrAfterTheDialog() {
        val activity = launch().get()
        grantVpn()
        // With permission held, the answer comes without any dialog.
        assertEquals(true, call(activity, "prepare").value)

        grantVpn(false)
        // The reply stays pending while the consent dialog is open. RESULT_OK completes it with
        // true, and a cancel turns it into the VPN_PERMISSION_DENIED error.
        val granted = dart(activity, "prepare")
        assertFalse(granted.isAnswered)
        answerDialog(activity, Activity.RESULT_OK)
        assertEquals(true, granted.value)

        val refused = dart(activity, "prepare")
        answerDialog(activity, Activity.RESULT_CANCELED)
        assertEquals("VPN_PERMISSION_DENIED", refused.errorCode)
    }

    @Test fun connectStartsTheServiceWithTheRoutingArguments() {
        val activity = launch().get()
        grantVpn()
        // configJson is the channel's key; the intent extra is named config_json. The list of
        // packages arrives as a string ArrayList extra.
        val args = mapOf("configJson" to CONFIG, "routing_mode" to "split_tunnel_ru",
            "routes_file" to "/data/routes.json", "excluded_packages" to listOf("com.example.bank"))
        val reply = call(activity, "connect", args)
        assertNull(reply.errorCode)
        val start = nextStartedService()!!
        assertEquals(MimoVpnService.ACTION_CONNECT, start.action)
        assertEquals(CONFIG, start.getStringExtra("config_json"))
        assertEquals("split_tunnel_ru", start.getStringExtra("routing_mode"))
        assertEquals("/data/routes.json", start.getStringExtra("routes_file"))
        assertEquals(arrayListOf("com.example.bank"), start.getStringArrayListExtra("excluded_packages"))
    }

    @Test fun connectWaitsForThePermissionDialog() {
        val activity = launch().get()
        grantVpn(false)
        // No service starts while the dialog is open. Acceptance then answers the call and starts
        // the service with the routing mode given before the dialog.
        val reply = dart(activity, "connect", mapOf("configJson" to CONFIG, "routing_mode" to "split_tunnel_ru"))
        assertNull(nextStartedService())
        answerDialog(activity, Activity.RESULT_OK)
        assertTrue(reply.isAnswered && reply.errorCode == null)
        assertEquals("split_tunnel_ru", nextStartedService()!!.getStringExtra("routing_mode"))
    }

    @Test fun connectWithoutConfigIsRefused() {
        // An empty config string is refused with INVALID_ARGS and nothing is started.
        val reply = call(launch().get(), "connect", mapOf("configJson" to ""))
        assertEquals("INVALID_ARGS", reply.errorCode)
        assertNull(nextStartedService())
    }

    @Test fun disconnectRunningAndStatus() {
        val activity = launch().get()
        call(activity, "disconnect")
        assertEquals(MimoVpnService.ACTION_DISCONNECT, nextStartedService()!!.action)
        // With no service running, status shows IDLE, full_tunnel routing and an empty last_error.
        assertEquals(false, call(activity, "isRunning").value)
        val status = call(activity, "getStatus").value as Map<*, *>
        assertEquals("IDLE", status["state"])
        assertEquals("full_tunnel", status["routing_mode"])
        assertEquals("", status["last_error"])
    }

    @Test fun autoConnectIsStoredForBootReceiver() {
        call(launch().get(), "setAutoConnect", mapOf("enabled" to true))
        // The flag is persisted in the "mimo_adb" preferences under auto_connect.
        assertTrue(app.getSharedPreferences("mimo_adb", 0).getBoolean("auto_connect", false))
    }

    @Test fun coldDeepLinkIsKeptForTakeDeepLink() {
        // A link in the launch intent is held until the UI asks for it. takeDeepLink returns it
        // once and null afterwards, and nothing is pushed to Dart.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
        assertEquals(link, call(activity, "takeDeepLink").value)
        assertNull(call(activity, "takeDeepLink").value)
        assertEquals(emptyList<Any>(), sentToDart(activity))
    }

    @Test fun warmDeepLinkIsPushedToFlutter() {
        val controller = launch()
        // The https link is ignored. The mimo link reaches Dart as a deepLink message and is not
        // also kept for takeDeepLink.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(listOf("deepLink" to link), sentToDart(controller.get()))
        assertNull(call(controller.get(), "takeDeepLink").value)
    }

    @Test fun adbPrepareAndConnectIntent() {
        grantVpn(false)
        broadcast("connect", "config_json" to CONFIG, "routing_mode" to "split_tunnel_ru")
        // The activity intent the receiver started when permission was missing. It is replayed
        // below as a cold launch and twice as a new intent.
        val prepareAndConnect = shadowOf(app).nextStartedActivity
        val controller = launch(Intent(prepareAndConnect))
        assertNull(nextStartedService())
        answerDialog(controller.get(), Activity.RESULT_OK)
        assertEquals(CONFIG, nextStartedService()!!.getStringExtra("config_json"))

        grantVpn()
        // With permission now held, the same intent starts the service at once, keeping the
        // routing mode.
        controller.newIntent(Intent(prepareAndConnect))
        assertEquals("split_tunnel_ru", nextStartedService()!!.getStringExtra("routing_mode"))

        // Another app sends the action with its own config.
        controller.newIntent(Intent(prepareAndConnect.action).putExtra("config_json", CONFIG))
        // An intent rebuilt from the action and config alone lacks the rest of what the receiver
        // put on its intent, and it starts nothing.
        assertNull(nextStartedService())
    }

    @Test fun uiFindAndTapAreForwardedToFlutter() {
        val controller = launch()
        broadcast("uifind", "key" to "connect_button")
        broadcast("uitap", "key" to "connect_button")
        broadcast("uitap")
        // The uitap without a key is only logged, so just two messages reach Dart, in broadcast
        // order.
        assertEquals(listOf("uifind" to "connect_button", "uitap" to "connect_button"), sentToDart(controller.get()))
        assertTrue("uitap: missing 'key' extra" in Harness.logs("PellarioAdb"))

        controller.destroy()
        broadcast("uitap", "key" to "connect_button")
        // Once the activity is destroyed there is no engine to forward to, and the receiver logs
        // that instead.
        assertTrue("uitap: Flutter engine not running" in Harness.logs("PellarioAdb"))
    }

    private fun answerDialog(activity: Activity, resultCode: Int) {
        // Takes the activity-for-result that the activity started for VPN consent and returns
        // resultCode for it, as the system dialog would.
        val dialog = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(dialog.intent, resultCode, null)
    }
}

package com.pellario.client

import android.app.Activity
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start (README: mvn -B test -Dtest=StartApp): Robolectric, the app's host, launches
 * the manifest's launcher activity, and the channel calls that the Flutter UI makes at launch are
 * made and their answers printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get() as FlutterActivity
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        for (method in listOf("takeDeepLink", "getStatus", "getDeviceId")) {
            val reply = messenger.callFromDart("com.pellario.client/vpn", method)
            println("$method -> ${reply.errorCode ?: reply.value}")
        }
    }
}

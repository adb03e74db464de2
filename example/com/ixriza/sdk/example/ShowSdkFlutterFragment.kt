/*
 * Hosts SdkFlutterFragment in a Robolectric FragmentActivity as an app would. The cached-engine
 * builder names FlutterManager.ENGINE_ID, and the fragment is added over android.R.id.content
 * under its tag. The main looper is then idled, so posted work runs before anything is printed.
 */
package com.ixriza.sdk.example

import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.flutter.core.FlutterManager
import com.ixriza.sdk.flutter.core.SdkFlutterFragment
import io.flutter.embedding.android.FlutterFragment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The start: under Robolectric an app's FragmentActivity shows SdkFlutterFragment on the SDK's
 * default engine, then prints the fragment's view and what reached the Flutter side.
 */
@RunWith(RobolectricTestRunner::class)
class ShowSdkFlutterFragment {
    @Test
    fun show() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = FlutterFragment.CachedEngineFragmentBuilder(SdkFlutterFragment::class.java, FlutterManager.ENGINE_ID)
            .build<SdkFlutterFragment>()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment, SdkFlutterFragment.TAG_FLUTTER_FRAGMENT).commitNow()
        // Runs work posted during the commit, such as the view's onFlutterUiDisplayed call, before
        // the view is read.
        ShadowLooper.idleMainLooper()

        assertNotNull("the fragment has no view", fragment.view)
        val engine = FlutterManager.default!!
        println("fragment view: ${fragment.view} in ${SdkFlutterFragment.activityInstance}")
        println("viewport metrics at the renderer: ${engine.renderer.lastViewportMetrics}")
        // Each entry pairs a channel name with the MethodCall sent to it, in send order.
        engine.dartExecutor.sent.forEach { (channel, call) -> println("sent to Dart on $channel: $call") }
    }
}

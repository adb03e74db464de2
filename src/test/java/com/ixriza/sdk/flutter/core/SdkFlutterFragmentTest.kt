/*
 * Runs SdkFlutterFragment inside a Robolectric FragmentActivity on the stub Flutter engine. Each
 * test judges it by what it leaves behind: the renderer's last viewport metrics, the arguments of
 * calls sent to Dart, decor-view flags, input-method state and logged lines. Every test starts
 * with no default engine, and show() commits the fragment on the cached engine and idles the main
 * looper before anything is read. A keyboard is imitated by a layout pass that makes the
 * FlutterView taller than the visible frame. A rotation is imitated by setting the default
 * display's shadow, so tests trigger the fragment's listeners by hand.
 */
package com.ixriza.sdk.flutter.core

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.renderer.FlutterRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * Under xhdpi the density is 2.0, so keyboard pixels are expected to reach Dart halved (800 px as
 * 400.0), and devicePixelRatio is expected to be 2.0.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class SdkFlutterFragmentTest {
    /**
     * Kept so tests can drive pause, resume and window focus after show.
     */
    private lateinit var controller: ActivityController<FragmentActivity>
    private lateinit var activity: FragmentActivity
    private lateinit var fragment: SdkFlutterFragment

    /**
     * The five flags the fragment is expected to keep on the decor view; tests compare only these
     * bits, and others may be set.
     */
    private val immersive = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    @Before
    fun noEngineYet() {
        // FlutterManager.default is a global var, so this resets it before each test; the first
        // test expects showing the fragment to start an engine.
        FlutterManager.default = null
    }

    /** Does the host app's part: a FragmentActivity shows the fragment on the SDK's cached engine. */
    private fun show(built: SdkFlutterFragment = FlutterFragment.CachedEngineFragmentBuilder(
        SdkFlutterFragment::class.java, FlutterManager.ENGINE_ID).build()) {
        // setup() takes the activity through create, start and resume, so the fragment added next
        // is moved straight up to resumed by commitNow.
        controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        activity = controller.get()
        fragment = built
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment, SdkFlutterFragment.TAG_FLUTTER_FRAGMENT).commitNow()
        // Runs posted work, such as the FlutterView's onFlutterUiDisplayed call, so tests see the
        // state after the UI shows.
        ShadowLooper.idleMainLooper()
    }

    /**
     * The fragment's view is expected to be a wrapper whose first child is the FlutterView; if it
     * is not, the cast fails.
     */
    private val flutterView get() = (fragment.view as ViewGroup).getChildAt(0) as FlutterView
    /**
     * Both !! fail the test when there is no engine or no metrics reached the renderer. The
     * renderer keeps a copy, so later edits to the view's metrics don't show here.
     */
    private val rendered get() = FlutterManager.default!!.renderer.lastViewportMetrics!!
    /**
     * Only the arguments of sent calls, in send order; the keyboard callback sends a Double.
     */
    private val sentToDart get() = FlutterManager.default!!.dartExecutor.sent.map { it.second.arguments }
    private val imm get() = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * The messages ShadowLog captured under one tag: IxriZaLogger for events and errors, IxrizaSDK
     * for LogUtil lines.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** The FlutterView's own metrics, read as the fragment reads them. */
    private fun viewMetrics() = FlutterView::class.java.getDeclaredField("viewportMetrics")
        .apply { isAccessible = true }.get(flutterView) as FlutterRenderer.ViewportMetrics

    /** A layout pass in which the keyboard covers [px] pixels of the FlutterView. */
    private fun obscure(px: Int) {
        val frame = Rect().also { flutterView.getWindowVisibleDisplayFrame(it) }
        // Making the view px taller than the visible display frame leaves px of it below the
        // frame, the part a keyboard would cover.
        flutterView.layout(0, 0, flutterView.width, frame.height() + px)
        // Robolectric draws no frames, so the global-layout listeners are run by hand.
        flutterView.viewTreeObserver.dispatchOnGlobalLayout()
    }

    /**
     * Only the display's rotation changes; configuration and view size stay as they are.
     */
    private fun rotate(rotation: Int) = shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation)

    @Test
    fun showsFlutterUiOnTheEngineItStarts() {
        show()
        val engine = FlutterManager.default!!
        // isExecutingDart turns true only through executeDartEntrypoint, so the fragment must have
        // started the entry point.
        assertTrue(engine.dartExecutor.isExecutingDart)
        assertSame(engine, fragment.flutterEngine)
        assertTrue(fragment.view is FlutterViewWrapper)
        assertSame(fragment, activity.supportFragmentManager.findFragmentByTag(SdkFlutterFragment.TAG_FLUTTER_FRAGMENT))
        assertSame(activity, SdkFlutterFragment.activityInstance)
        val events = logged("IxriZaLogger")
        assertTrue(events.any { "step=5" in it } && events.any { "step=6" in it })
        // With no default engine beforehand, the fragment is expected to log that fact as an event
        // and still come up on an engine.
        assertTrue(events.any { "flutter engine is null" in it })

        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertTrue(logged("IxriZaLogger").any { "step=7" in it })
    }

    @Test
    fun anExistingDefaultEngineIsUsedWithoutAnError() {
        // initEngine caches under ENGINE_ID and sets default, so the fragment must reuse that
        // instance and log no null-engine line.
        FlutterManager.initEngine(RuntimeEnvironment.getApplication())
        val engine = FlutterManager.default
        show()
        assertSame(engine, fragment.flutterEngine)
        assertFalse(logged("IxriZaLogger").any { "flutter engine is null" in it })
    }

    @Test
    fun immersiveOnResumeFocusAndConfigurationChange() {
        show()
        val decor = activity.window.decorView
        assertEquals(immersive, decor.systemUiVisibility and immersive)
        decor.systemUiVisibility = 0
        // Clearing the flags and then regaining window focus must set them again; the looper is
        // idled because that work may be posted.
        controller.windowFocusChanged(false).windowFocusChanged(true)
        ShadowLooper.idleMainLooper()
        assertEquals(immersive, decor.systemUiVisibility and immersive)
        decor.systemUiVisibility = 0
        // A configuration change is the third trigger that must restore the flags.
        activity.onConfigurationChanged(Configuration(activity.resources.configuration))
        assertEquals(immersive, decor.systemUiVisibility and immersive)
    }

    @Test
    fun keyboardHeightReachesDartOnlyWhenItCounts() {
        show()
        val density = activity.resources.displayMetrics.density
        // Half the screen height in pixels; at density 2.0, 1600 px of cover is expected to send
        // 800.0.
        val open = (activity.resources.displayMetrics.heightPixels * 0.5).toInt()
        val before = sentToDart.size

        obscure(open)
        // Exactly one call is expected, carrying the covered height in logical pixels.
        assertEquals(listOf(open / density.toDouble()), sentToDart.drop(before))

        rotate(Surface.ROTATION_90)
        viewMetrics().viewPaddingRight = -1
        // With stale right padding of -1, a 10 px cover must send nothing new, yet the same layout
        // pass must push metrics whose right padding is the navigation bar's right inset.
        obscure(10)
        assertEquals(1, sentToDart.size - before)
        assertEquals(NavigationBarUtils.getNavigationBarSize(activity).right, rendered.viewPaddingRight)

        obscure(0)
        // Once the cover goes back to 0, a closed keyboard is reported as 0.0.
        assertEquals(0.0, sentToDart.last())

        activity.supportFragmentManager.beginTransaction().hide(fragment).commitNow()
        val hidden = sentToDart.size
        obscure(open)
        // While the fragment is hidden, layout passes must send nothing to Dart.
        assertEquals(hidden, sentToDart.size)
        activity.supportFragmentManager.beginTransaction().show(fragment).commitNow()
        obscure(open)
        // Even after the fragment is shown again, the same cover is expected to send nothing.
        assertEquals(hidden, sentToDart.size)
    }

    /** Robolectric's input method never reports itself active; this one does, as one serving a view. */
    @Implements(InputMethodManager::class)
    class ActiveInputMethod : ShadowInputMethodManager() {
        @Implementation
        override fun isActive() = true
    }

    @Test
    fun anInactiveInputMethodIsLeftAlone() {
        show()
        imm.showSoftInput(flutterView, 0)
        // closeInputMethod is expected to act only when the input method is active, so the
        // keyboard shown just before stays visible.
        fragment.closeInputMethod(flutterView)
        assertTrue(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    @Config(shadows = [ActiveInputMethod::class])
    fun keyboardClosesOnCloseInputMethodPauseAndHide() {
        show()
        val keyboard = shadowOf(imm)
        imm.showSoftInput(flutterView, 0)
        fragment.closeInputMethod(flutterView)
        // With the active shadow, closeInputMethod must hide the keyboard.
        assertFalse(keyboard.isSoftInputVisible)

        imm.showSoftInput(flutterView, 0)
        // Pausing the activity must hide the keyboard as well.
        controller.pause()
        assertFalse(keyboard.isSoftInputVisible)

        controller.resume()
        imm.showSoftInput(flutterView, 0)
        activity.supportFragmentManager.beginTransaction().hide(fragment).commitNow()
        assertFalse(keyboard.isSoftInputVisible)
        // Hiding the fragment must both close the keyboard and report height 0.0 to Dart.
        assertEquals(0.0, sentToDart.last())
    }

    @Test
    fun navigationBarPaddingFollowsRotation() {
        show()
        val navigationBar = NavigationBarUtils.getNavigationBarSize(activity)
        // -1 stands for side padding left over from an earlier rotation.
        viewMetrics().apply { viewPaddingRight = -1; viewPaddingLeft = -1 }

        rotate(Surface.ROTATION_90)
        // A system UI visibility change is one trigger for recomputing side padding. At
        // ROTATION_90 the right padding takes the bar's right inset, and the left padding is reset
        // from -1 to 0.
        flutterView.dispatchSystemUiVisibilityChanged(0)
        assertEquals(navigationBar.right to 0, rendered.viewPaddingRight to rendered.viewPaddingLeft)
        assertEquals(activity.resources.displayMetrics.density, rendered.devicePixelRatio)

        viewMetrics().viewPaddingRight = -1
        rotate(Surface.ROTATION_270)
        // Applying the root window insets is the other trigger. At ROTATION_270 the left padding
        // takes the bar's left inset.
        ViewCompat.dispatchApplyWindowInsets(flutterView, ViewCompat.getRootWindowInsets(flutterView)!!)
        assertEquals(navigationBar.left to 0, rendered.viewPaddingLeft to rendered.viewPaddingRight)

        viewMetrics().apply { viewPaddingRight = -1; viewPaddingLeft = -1 }
        rotate(Surface.ROTATION_0)
        flutterView.dispatchSystemUiVisibilityChanged(0)
        // At ROTATION_0 both side paddings are expected to be 0.
        assertEquals(0 to 0, rendered.viewPaddingLeft to rendered.viewPaddingRight)
    }

    @Test
    fun orientationChangeSwapsTheViewportSize() {
        show()
        // Sorting gives the short and long sides whatever the current orientation.
        val (short, long) = listOf(flutterView.width, flutterView.height).sorted()
        val config = Configuration(activity.resources.configuration)

        // Only the configuration object changes while the view keeps its size, so the renderer's
        // width and height must swap by orientation.
        activity.onConfigurationChanged(config.apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(long to short, rendered.width to rendered.height)

        activity.onConfigurationChanged(config.apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(short to long, rendered.width to rendered.height)
    }

    @Test
    fun backKeyIsConsumedAndTheViewTakesFocusOnResume() {
        show()
        val view = fragment.requireView()
        // The view is expected to hold focus once the fragment is resumed.
        assertTrue(view.isFocused)
        // A back key released on the view must be consumed.
        assertTrue(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))

        view.clearFocus()
        val now = SystemClock.uptimeMillis()
        val touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // The touch is not consumed, yet the touch listener must have given the view focus back.
        assertFalse(view.dispatchTouchEvent(touch))
        assertTrue(view.isFocused)
    }

    @Test
    fun noStateIsSavedOrRestored() {
        show()
        assertFalse(fragment.shouldRestoreAndSaveState())
        // Nothing is written into the Bundle on save.
        assertTrue(Bundle().also { fragment.onSaveInstanceState(it) }.isEmpty)
    }

    @Test
    fun aFailingLifecycleStepIsLoggedNotThrown() {
        // Built without arguments, the stub FlutterFragment finds no engine id and throws
        // IllegalStateException in onCreateView. The fragment must log that error and be left
        // without a view.
        show(SdkFlutterFragment())
        assertNull(fragment.view)
        assertTrue(logged("IxriZaLogger").any { "IllegalStateException" in it && "where=onCreateView" in it })
    }

    @Test
    fun printAllSystemUiVisibilityLogsTheViewsHidingNavigation() {
        show()
        // Clearing earlier lines leaves only what this dump writes.
        ShadowLog.clear()
        fragment.printAllSystemUiVisibility()
        val views = logged("IxrizaSDK").filter { "SYSTEM_UI_FLAG_HIDE_NAVIGATION" in it }
        // Only the decor view is expected to carry the hide-navigation flag, since the fragment
        // set the immersive flags there on resume.
        assertEquals(listOf("View with SYSTEM_UI_FLAG_HIDE_NAVIGATION: ${activity.window.decorView}"), views)
    }
}

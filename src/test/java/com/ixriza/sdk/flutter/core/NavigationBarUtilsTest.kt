/*
 * Checks NavigationBarUtils against Robolectric's window. For an Activity, each answer must match
 * the navigation-bar part of its root window insets and the default display's rotation. Any other
 * context has no insets and takes its bar size from the framework's own dimens, laid out by
 * orientation.
 */
package com.ixriza.sdk.flutter.core

import android.app.Activity
import android.content.res.Resources
import android.graphics.Rect
import android.view.Surface
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class NavigationBarUtilsTest {
    /**
     * Reads a dimen of the android package through the system Resources, the value a non-Activity
     * context is expected to get.
     */
    private fun frameworkDimen(name: String) = Resources.getSystem().let {
        it.getDimensionPixelSize(it.getIdentifier(name, "dimen", "android"))
    }

    @Test
    fun anActivityReadsItsWindowInsets() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val insets = WindowInsetsCompat.toWindowInsetsCompat(NavigationBarUtils.getWindowInsets(activity)!!)
        val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        assertEquals(Rect(bars.left, bars.top, bars.right, bars.bottom), NavigationBarUtils.getNavigationBarSize(activity))
        assertEquals(insets.isVisible(WindowInsetsCompat.Type.navigationBars()), NavigationBarUtils.isVisible(activity))
        // Rotation is read from the default display, so setting it on the display's shadow must
        // change the answer.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270)
        assertEquals(Surface.ROTATION_270, NavigationBarUtils.getRotation(activity))
    }

    @Test
    fun anotherContextReadsTheFrameworkDimensInPortrait() {
        val context = RuntimeEnvironment.getApplication()
        assertNull(NavigationBarUtils.getWindowInsets(context))
        assertEquals(Rect(0, 0, 0, frameworkDimen("navigation_bar_height")), NavigationBarUtils.getNavigationBarSize(context))
    }

    @Test
    @Config(qualifiers = "land")
    fun anotherContextReadsTheFrameworkDimensInLandscape() {
        val height = frameworkDimen("navigation_bar_height_landscape")
        // In landscape the bar is expected on both sides: left and right both take the landscape
        // height, while top and bottom stay 0.
        assertEquals(Rect(height, 0, height, 0), NavigationBarUtils.getNavigationBarSize(RuntimeEnvironment.getApplication()))
    }
}

/*
 * Measures the system navigation bar of an Activity's window as a Rect of per-side pixel sizes and
 * decides whether the bar is showing. getNavigationBarSize reads the decor view's root window
 * insets through getWindowInsets. When no insets are available, it falls back to the framework's
 * navigation bar height dimensions for the current orientation. isVisible asks the insets directly
 * on API 30 and up. Below that, it checks the navigationBarBackground view, then infers visibility
 * from which sides of the size Rect are non-zero for the current orientation and display rotation.
 */
package com.ixriza.sdk.flutter.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object NavigationBarUtils {

    private const val TAG = "NavigationBarUtils"

    /**
     * 获取对应窗口的 NavigationBar 设备实际高度
     */
    @JvmStatic
    fun getNavigationBarSize(context: Context): Rect {
        // The Rect holds four inset sizes, not a screen rectangle, and starts all zero so a
        // missing bar reads as zero on every side.
        var navBars = Rect()
        val windowInsets = getWindowInsets(context)
        if (windowInsets != null) {
            // On API 30 and up only the navigationBars inset type is read, so status bar and other
            // insets are left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val navigationBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
                navBars.top = navigationBars.top
                navBars.bottom = navigationBars.bottom
                navBars.left = navigationBars.left
                navBars.right = navigationBars.right
                Log.d(TAG, "Android 11（API 30）及以上 navBars: $navigationBars point: $navBars")
            } else {
                navBars = Rect(
                    windowInsets.systemWindowInsetLeft,
                    windowInsets.systemWindowInsetTop,
                    windowInsets.systemWindowInsetRight,
                    windowInsets.systemWindowInsetBottom
                )
                Log.d(TAG, "navBars: $navBars")
            }
        } else {
            // This path reports the platform's dimension value for the orientation, not whether a
            // bar is actually drawn.
            navBars = getNavigationBarSizeFromResources(context)
            Log.d(TAG, "getNavigationBarSizeFromResources navBars: $navBars")
        }
        return navBars
    }

    private fun getNavigationBarSizeFromResources(context: Context): Rect {
        val rect = Rect()
        val resources = context.resources
        val orientation = resources.configuration.orientation
        //获取NavigationBar是否存在
        val resourceId = resources.getIdentifier(
            if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_height_landscape",
            "dimen", "android"
        )
        // getIdentifier returns 0 when the dimension does not exist, which leaves every side at
        // zero.
        if (resourceId > 0) {
            //获取NavigationBar的高度
            val height = resources.getDimensionPixelSize(resourceId)
            // Portrait stores the height at the bottom; landscape stores it on both left and
            // right, so a 48px height gives Rect(48, 0, 48, 0).
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                //竖屏
                rect.bottom = height
            } else {
                //横屏
                rect.left= height
                rect.right= height
            }
        }
        return rect
    }

    @JvmStatic
    fun getWindowInsets(context: Context): WindowInsets? {
        // Only an Activity has a window to read. Other contexts get null, and getRootWindowInsets
        // also gives null before the decor view is attached.
        if (context is Activity) {
            val decor = context.window.decorView
            val windowInsetsCompat = ViewCompat.getRootWindowInsets(decor)
            return windowInsetsCompat?.toWindowInsets()
        }
        return null
    }

    @JvmStatic
    fun isVisible(context: Activity): Boolean {
        // On API 30 and up the method returns here without reaching the checks below, and null
        // insets count as hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsets = getWindowInsets(context)
            return if (windowInsets != null) {
                val windowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(
                    windowInsets
                )
                windowInsetsCompat.isVisible(WindowInsetsCompat.Type.navigationBars())
            } else {
                false
            }
        }

        try {
            // When this view exists, its visibility alone decides the result; a null view or a
            // thrown lookup falls through to the size-based check.
            val navView = context.findViewById<View>(android.R.id.navigationBarBackground)
            if (navView != null) {
                return navView.visibility == View.VISIBLE
            }
        } catch (e: Exception) {
        }

        /**
         * 传统的 Android 机型判断逻辑
         */
        val navBars = getNavigationBarSize(context)
        val configuration = context.resources.configuration
        val orientation = configuration.orientation
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = windowManager.defaultDisplay.rotation
        // For example, landscape at ROTATION_90 with Rect(0, 0, 126, 0) gives true, while
        // ROTATION_270 on API 23 and up needs left > 0.
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0) {
                //手机顶部在上方
                navBars.left > 0 || navBars.right > 0
            } else if (rotation == Surface.ROTATION_90) {
                //Home在右侧
                navBars.right > 0
            } else if (rotation == Surface.ROTATION_180) {
                //手机顶部在下方
                navBars.left > 0 || navBars.right > 0
            } else if (rotation == Surface.ROTATION_270) {
                //Home在左侧
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    navBars.left > 0
                } else {
                    navBars.right > 0
                }
            } else {
                navBars.bottom > 0
            }
        } else {
            navBars.bottom > 0
        }
    }

    /**
     * Returns the default display's raw Surface.ROTATION_* constant.
     */
    fun getRotation(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return windowManager.defaultDisplay.rotation
    }
}

/*
 * Hosts a Flutter UI inside an Android fragment, keeps the window in immersive mode and tells the
 * Dart side how tall the soft keyboard is. onCreateView takes the FlutterView, wraps it in a
 * FlutterViewWrapper and hooks layout, system UI visibility and window insets callbacks. Those
 * callbacks feed adjustFlutterView, which edits the view's private viewport metrics and pushes
 * them to the engine renderer. The global layout listener keeps the last obscured height in shared
 * state and reports changes through the lazily registered appService. Lifecycle overrides re-apply
 * hideNavigation, close the input method on pause or hide, and log failures instead of letting
 * them escape.
 */
package com.ixriza.sdk.flutter.core

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity

import com.ixriza.sdk.component.logger.IxriZaLogger
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.component.util.ScreenUtil
import com.ixriza.sdk.flutter.core.services.FLTSDKAppService

import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.renderer.FlutterRenderer

class SdkFlutterFragment : FlutterFragment() {
    /**
     * Set only in onCreateView; it stays null if the superclass call failed, which turns every
     * adjust and keyboard path into a no-op.
     */
    private var flutterView: FlutterView? = null
    /**
     * Last obscured height in physical pixels seen by the layout listener; a report goes out only
     * when a new value differs from it.
     */
    private var keyboardHeight = 0
    private val eventModule = "common"
    companion object {
        /**
         * Process-wide reference assigned in onViewCreated, so it points to whichever activity
         * last created this fragment's view; cleared in onDestroy.
         */
        var activityInstance: FragmentActivity? = null

        @JvmStatic
        val TAG_FLUTTER_FRAGMENT = "flutter_fragment"

    }
    //监听键盘
    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener l@{
        // Obscured height is the FlutterView height minus the visible window frame height; a view
        // 2400 tall with a frame from top 0 to bottom 1400 gives 1000.
        try {
            val view = flutterView
            if (view == null) return@l

            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val screenHeight = view.height

            // 计算键盘高度
            val newKeyboardHeight = screenHeight - (rect.bottom - rect.top)
            LogUtil.e("KeyboardEvent:OnGlobalLayoutListener被调用:" + newKeyboardHeight + " density:" + resources.displayMetrics.density + "  " + view.systemUiVisibility + " " + view.windowSystemUiVisibility)
            printVisibilityInfo("3.OnGlobalLayoutListener newHeight:$newKeyboardHeight", null, null)
            if (newKeyboardHeight != keyboardHeight) {
                // The stored height is updated before the visibility check, so a change seen while
                // the fragment is hidden is kept and not reported later unless the height changes
                // again.
                keyboardHeight = newKeyboardHeight
                if (!isVisible) {
                    return@l
                }
                //软件盘遮挡高度大于总高度的18%视为键盘弹出
                if (keyboardHeight > ScreenUtil.getScreenHeight(this.requireContext()) * 0.18) {
                    // Above 18% of the screen counts as keyboard open: a 2400-pixel screen gives a
                    // threshold of 432, so 1000 qualifies and at density 2.75 about 363.6 logical
                    // pixels go to Flutter.
                    this@SdkFlutterFragment.appService?.onKeyboardHeightCallback(keyboardHeight.toDouble() / resources.displayMetrics.density)
                } else {
                    //键盘隐藏时，调整位置
                    adjustFlutterView(!NavigationBarUtils.isVisible(requireActivity()))
                    // Zero is sent only when nothing is obscured; a small positive height such as
                    // 100 refreshes padding but leaves the last keyboard value on the Flutter side
                    // unchanged.
                    if (keyboardHeight <= 0) {
                        this@SdkFlutterFragment.appService?.onKeyboardHeightCallback(0.0)
                    }
                }
            }
        } catch (t: Throwable) {
            // Any failure here, including requireContext on a detached fragment, is only logged,
            // so a layout pass does not throw.
            LogUtil.d(Log.getStackTraceString(t))
        }
    }

    //监听焦点回调
    private val onWindowFocusChangeListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        if (hasFocus) {
            // Each time the window regains focus the immersive flags are re-applied; losing focus
            // does nothing.
            printVisibilityInfo("1.onWindowFocusChangeListener hasFocus:$hasFocus", null, null)
            hideNavigation()
        }
    }

    private var originalMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING

    //调整 FlutterView 布局和渲染参数
    private fun adjustFlutterView(fullscreen: Boolean = false) {
        // Reads FlutterView's private viewportMetrics field by reflection, edits that same object
        // in place and hands it to the engine renderer, so Flutter gets new padding values. The
        // fullscreen argument only appears in the log. If the field lookup or cast fails, the
        // exception is printed and the renderer gets nothing.
        try {
            val flutterView = flutterView
            if (flutterView != null) {
                // 获取 viewportMetrics 字段
                val viewportMetricsField = flutterView.javaClass.getDeclaredField("viewportMetrics")
                viewportMetricsField.isAccessible = true
                val viewportMetrics = viewportMetricsField.get(flutterView) as FlutterRenderer.ViewportMetrics
                val navigationBarRect = NavigationBarUtils.getNavigationBarSize(requireActivity())
                // Each landscape rotation pads the side the bar sits on and clears the other side;
                // other rotations clear both sides and log.
                val rotation = NavigationBarUtils.getRotation(requireActivity())
                // 根据设备的旋转方向设置导航条的位置和尺寸
                when (rotation) {
                    // 横屏状态下，导航条位于右侧，设置右侧填充
                    Surface.ROTATION_90 -> {
                        viewportMetrics.viewPaddingLeft = 0
                        viewportMetrics.viewPaddingRight = navigationBarRect.right
                    }

                    // 横屏状态下，导航条位于左侧，设置左侧填充
                    Surface.ROTATION_270 -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Left padding is set only on API 23 and above; on older releases a
                            // 270-degree rotation leaves the padding as it was.
                            viewportMetrics.viewPaddingRight = 0
                            viewportMetrics.viewPaddingLeft = navigationBarRect.left
                        }
                    }

                    else -> {
                        viewportMetrics.viewPaddingLeft = 0
                        viewportMetrics.viewPaddingRight = 0
                        LogUtil.e("adjustFlutterView " + fullscreen + " rotation:" + rotation)
                    }
                }

                // 设置设备像素比和触摸事件的 slop（容差）
                viewportMetrics.devicePixelRatio = resources.displayMetrics.density
                // Density and touch slop are rewritten on every call, so the pushed metrics carry
                // the current display values.
                viewportMetrics.physicalTouchSlop = ViewConfiguration.get(this.requireContext()).scaledTouchSlop
                flutterEngine?.renderer?.setViewportMetrics(viewportMetrics)
                LogUtil.e("IxrizaSDK", "FlutterView fullscreen:" + fullscreen + " screen(" + viewportMetrics.width + ", " + viewportMetrics.height + ") "+"navigationBar:"+navigationBarRect
                        + " viewportMetrics: (" + viewportMetrics.viewPaddingLeft + ", " + viewportMetrics.viewPaddingTop + ", " + viewportMetrics.viewPaddingRight + ", " + viewportMetrics.viewPaddingBottom + ")")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //调整 FlutterView 布局和渲染参数
    private fun adjustFlutterViewSize(newConfig:Configuration) {
        // Reorients the stored viewport size to match newConfig, using the same reflective field
        // as adjustFlutterView; padding is not touched here.
        try {
            val flutterView = flutterView
            if (flutterView != null) {
                // 获取 viewportMetrics 字段
                val viewportMetricsField = flutterView.javaClass.getDeclaredField("viewportMetrics")
                viewportMetricsField.isAccessible = true
                val viewportMetrics = viewportMetricsField.get(flutterView) as FlutterRenderer.ViewportMetrics
                // 设置设备像素比和触摸事件的 slop（容差）
                viewportMetrics.devicePixelRatio = resources.displayMetrics.density
                viewportMetrics.physicalTouchSlop = ViewConfiguration.get(this.requireContext()).scaledTouchSlop

                val max = viewportMetrics.width.coerceAtLeast(viewportMetrics.height)
                val min = viewportMetrics.width.coerceAtMost(viewportMetrics.height)
                // Metrics of 1080 by 2400 in landscape give max 2400 and min 1080, so the width
                // becomes 2400 and the height 1080; in portrait the width becomes 1080 and the
                // height 2400.
                val (width: Int, height: Int) = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    max to min
                } else {
                    min to max
                }

                viewportMetrics.width = width
                viewportMetrics.height = height

                flutterEngine?.renderer?.setViewportMetrics(viewportMetrics)
                LogUtil.e("IxrizaSDK", "FlutterView screen(" + viewportMetrics.width + ", " + viewportMetrics.height + ") ")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Diagnostic only: logs navigation bar state from the window flags, NavigationBarUtils, the
     * insets and the navigationBarBackground view; null arguments print as null and any exception
     * is swallowed.
     */
    private fun printVisibilityInfo(caller: String, visibility: Int? = null, insets: WindowInsetsCompat? = null) {
        try {
            val view = requireActivity().findViewById<View>(android.R.id.navigationBarBackground)
            LogUtil.e("VisibilityInfo: $caller visibility:$visibility windowVisibility:${requireActivity().window.decorView.windowSystemUiVisibility} NavigationBarUtils.isVisible:${NavigationBarUtils.isVisible(requireActivity())} insets.isVisible:${insets?.isVisible(WindowInsetsCompat.Type.navigationBars())} view:${view!=null && view.visibility==View.VISIBLE}")
            LogUtil.e("VisibilityInfo: $caller navigationBars:${insets?.getInsets(WindowInsetsCompat.Type.navigationBars())} navigationBarsIgnore:${insets?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())} systemBars:${insets?.getInsets(WindowInsetsCompat.Type.systemBars())}")
        } catch (e: Exception) {

        }
    }

    /**
     * Depth-first walk that visits children before the group itself, logging every view whose own
     * systemUiVisibility carries SYSTEM_UI_FLAG_HIDE_NAVIGATION.
     */
    private fun traverseView(view: View) {
        if (view is ViewGroup) {
            (0 until view.childCount).forEach { i ->
                traverseView(view.getChildAt(i))
            }
        }
        if (view.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0) {
            LogUtil.e("IxrizaSDK", "View with SYSTEM_UI_FLAG_HIDE_NAVIGATION: $view")
        }
    }


    /**
     * Hides the keyboard attached to the view's application window, but only when the input method
     * manager reports itself active.
     */
    fun closeInputMethod(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //是否开启
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(view.applicationWindowToken, 0)
        }
    }

    fun hideNavigation() {
        try {
            // requireActivity would throw on a fragment that is not added, so that case returns
            // early.
            if(!isAdded){
                return
            }
            val decorView = requireActivity().window.decorView
            // The layout flags let content draw behind the bars, HIDE_NAVIGATION and FULLSCREEN
            // hide them, and IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing
            // these flags.
            var uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = uiOptions
            LogUtil.e("IxrizaSDK", "hideNavigation before windowSystemUiVisibility:" + decorView.windowSystemUiVisibility+" systemUiVisibility:"+decorView.systemUiVisibility+" flag:"+( decorView.windowSystemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //FLT SDK AppService 注册
    private val appService: FLTSDKAppService? by lazy {
        // Registered on first access from any caller and then reused; a null result makes every
        // keyboard callback a no-op.
        FPlugins.register(FPlugins.appRegistry)
    }

    override fun onAttach(context: Context) {
        try {
            // Steps 5, 6 and 7 logged in onAttach, onCreateView and onDestroyView trace how far
            // fragment start-up got.
            IxriZaLogger.logInfo(eventModule,"flutter", mapOf("step" to "5", "desc" to "onAttach被调用"))
            super.onAttach(context)
        }catch (e: Exception){
            IxriZaLogger.logError(eventModule, e, mapOf("where" to "onAttach","whom" to SdkFlutterFragment::class.java.simpleName))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Logs the new and old orientation plus the display rotation, read from the activity's
        // display on API 30 and above and from defaultDisplay below that.
        LogUtil.e("onConfigurationChanged:orientation:${newConfig.orientation} old:${requireContext().resources.configuration.orientation} " + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.display?.rotation
        } else {
            activity?.windowManager?.defaultDisplay?.rotation
        })
        super.onConfigurationChanged(newConfig)
        // After the superclass handles the change, immersive mode is re-applied and the viewport
        // size is reoriented.
        hideNavigation()
        adjustFlutterViewSize(newConfig)
        LogUtil.e("fragment.onConfigurationChanged $newConfig")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
        }catch (e: Exception){
            IxriZaLogger.logError(eventModule, e, mapOf("where" to "onCreate","whom" to SdkFlutterFragment::class.java.simpleName))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        IxriZaLogger.logInfo(eventModule,"flutter", mapOf("step" to "6", "desc" to "onCreateView被调用"))
        try {
            // If no default engine exists yet, one is started from the application before the
            // superclass builds the view, and this event is reported as an error for tracking.
            if (FlutterManager.default == null) {
                val application = requireActivity().application
                FlutterManager.initEngine(application)
                IxriZaLogger.logError(eventModule, Exception("flutter engine is null"), mapOf("where" to "onCreateView","whom" to SdkFlutterFragment::class.java.simpleName))
            }
            // If this throws, flutterView stays null, no listeners are attached and null is
            // returned.
            flutterView = super.onCreateView(inflater, container, savedInstanceState) as FlutterView?
        }catch (e: Exception){
            IxriZaLogger.logError(eventModule, e, mapOf("where" to "onCreateView","whom" to SdkFlutterFragment::class.java.simpleName))
        }
        //region 键盘弹起隐藏底部返回栏布局适配,区分是键盘弹起还是底部返回栏的显示导致的布局变化
        flutterView?.let {
            it.viewTreeObserver?.addOnGlobalLayoutListener(onGlobalLayoutListener)
            // Both the visibility callback and the insets callback recompute padding, since either
            // can signal the navigation bar showing or hiding.
            it.setOnSystemUiVisibilityChangeListener { visibility: Int ->
                printVisibilityInfo("1.setOnSystemUiVisibilityChangeListener", visibility, null)
                //Flutter布局调整
                adjustFlutterView(!NavigationBarUtils.isVisible(requireActivity()))
            }

            ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets ->
                printVisibilityInfo("2.setOnApplyWindowInsetsListener", null, insets)
                //Flutter布局调整
                adjustFlutterView(!NavigationBarUtils.isVisible(requireActivity()))
                // Insets are returned unchanged, so they are not consumed here.
                insets
            }
        }
        //endregion
        return flutterView?.run {
            //需要额外添加一层ViewGroup, 需要处理键盘弹起隐藏底部虚线栏的显示问题
            if (this.parent is FlutterViewWrapper) {
                // An existing wrapper is reused when the FlutterView already sits in one.
                this@SdkFlutterFragment.flutterView?.parent as FlutterViewWrapper
            } else {
                // Otherwise the view is detached from any old parent first, because adding a view
                // that still has a parent throws; the new wrapper matches its container's size in
                // both dimensions.
                if (this@SdkFlutterFragment.flutterView?.parent != null) {
                    (this@SdkFlutterFragment.flutterView?.parent as ViewGroup).removeView(this@SdkFlutterFragment.flutterView)
                }
                FlutterViewWrapper(requireContext()).apply {
                    this.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    this.addView(this@SdkFlutterFragment.flutterView)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The static reference goes with the fragment, unless a newer view has already replaced it.
        if (activityInstance === activity) activityInstance = null
    }

    override fun onDestroyView() {
        try {
            IxriZaLogger.logInfo(eventModule,"flutter", mapOf("step" to "7", "desc" to "onDestroyView被调用"))
            super.onDestroyView()
            // Removes the layout listener that onCreateView added and the window focus listener
            // that onViewCreated added; this runs after the superclass teardown, when the view has
            // left the window, so they come off the window's observer.
            val observer = requireActivity().window.decorView.viewTreeObserver
            observer.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            observer.removeOnWindowFocusChangeListener(onWindowFocusChangeListener)
        }catch (e: Exception){
            IxriZaLogger.logError(eventModule, e, mapOf("where" to "onDestroyView","whom" to SdkFlutterFragment::class.java.simpleName))
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onFlutterUiDisplayed() {
        try {
            super.onFlutterUiDisplayed()
            LogUtil.e("IxrizaSDK", "flt.onFlutterUiDisplayed")
        }catch (e: Exception){
            IxriZaLogger.logError(eventModule, e, mapOf("where" to "onFlutterUiDisplayed","whom" to SdkFlutterFragment::class.java.simpleName))
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        try {
            Log.e("onHiddenChanged", "hidden:$hidden")
            if (hidden) {
                // The layout listener stops reporting while the fragment is not visible, so hiding
                // closes the keyboard and sends a zero height directly.
                closeInputMethod(requireView())
                this.appService?.onKeyboardHeightCallback(0.0)
            }
        }catch (e: Exception){
            IxriZaLogger.logError(eventModule, e, mapOf("where" to "onHiddenChanged","whom" to SdkFlutterFragment::class.java.simpleName))
        }
    }

    override fun onPause() {
        try {
            super.onPause()
            // The keyboard is closed whenever the fragment pauses, after the superclass pause
            // runs.
            closeInputMethod(requireView())
        }catch (e: Exception){
            IxriZaLogger.logError(eventModule, e, mapOf("where" to "onPause","whom" to SdkFlutterFragment::class.java.simpleName))
        }
    }

    override fun onResume() {
        try {
            super.onResume()
            // Immersive mode is re-applied on every resume; handleBack gets a lambda returning
            // true and requestFocus one returning false.
            hideNavigation()
            FragmentUtils.handleBack(this) { true }
            FragmentUtils.requestFocus(this) { false }
        }catch (e: Exception){
            IxriZaLogger.logError(eventModule, e, mapOf("where" to "onResume","whom" to SdkFlutterFragment::class.java.simpleName))
        }
    }

    /**
     * 不保存和恢复Flutter页面的状态
     */
    override fun shouldRestoreAndSaveState(): Boolean {
        // Returning false stops the superclass from saving or restoring Flutter state.
        return false
    }

    /**
     * The empty body skips super, so nothing is written to outState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // 留在这里是为了屏蔽父类的相关功能
    }


    override fun onStart() {
        try {
            super.onStart()
            LogUtil.e("IxrizaSDK", "flt.onStart")
        }catch (e: Exception){
            IxriZaLogger.logError(eventModule, e, mapOf("where" to "onStart","whom" to SdkFlutterFragment::class.java.simpleName))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            // On API 22 and below the bars are made translucent; on every version the navigation
            // bar colour is set to transparent before the superclass runs.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
            requireActivity().window.navigationBarColor = Color.TRANSPARENT;
            super.onViewCreated(view, savedInstanceState)
            // Set after the superclass call, so activityInstance is updated only when that call
            // succeeds.
            activityInstance = activity
            view.setOnFocusChangeListener { v, hasFocus -> LogUtil.e("onFocusChange: $v b:$hasFocus") }
            view.viewTreeObserver.addOnWindowFocusChangeListener(onWindowFocusChangeListener)
        }catch (e: Exception){
            IxriZaLogger.logError(eventModule, e, mapOf("where" to "onViewCreated","whom" to SdkFlutterFragment::class.java.simpleName))
        }
    }

    /**
     * Debug helper that scans the whole decor view tree through traverseView and prints any
     * failure instead of throwing.
     */
    fun printAllSystemUiVisibility() {
        try {
            val rootView: View = requireActivity().window.decorView
            traverseView(rootView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

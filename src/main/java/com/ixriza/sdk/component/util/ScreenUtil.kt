/*
 * Reads the display height in pixels from a context's resources.
 */
package com.ixriza.sdk.component.util

import android.content.Context

object ScreenUtil {

    /** Screen height in pixels. */
    @JvmStatic
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}

package com.ixriza.sdk.component.util

import android.util.Log

/** The SDK's Android log lines; without a tag they go under IxrizaSDK. */
object LogUtil {
    private const val TAG = "IxrizaSDK"

    @JvmStatic
    fun e(msg: String) = e(TAG, msg)

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}

package com.ixriza.sdk.component.logger

import android.util.Log

/** Event log of the SDK: one Android log line per event or error, with its module and params. */
object IxriZaLogger {
    private const val TAG = "IxriZaLogger"

    @JvmStatic
    fun logInfo(module: String, event: String, params: Map<String, String>) {
        Log.i(TAG, "[$module] $event $params")
    }

    @JvmStatic
    fun logError(module: String, throwable: Throwable, params: Map<String, String>) {
        Log.e(TAG, "[$module] $throwable $params", throwable)
    }
}

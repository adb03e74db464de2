package com.ixriza.sdk.flutter.core.services

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** The Dart side's app service, reached by method calls on one channel of the engine's messenger. */
class FLTSDKAppService(messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, CHANNEL)

    /** Keyboard height in logical pixels; 0.0 when the keyboard is closed. */
    fun onKeyboardHeightCallback(height: Double) {
        channel.invokeMethod("onKeyboardHeightCallback", height)
    }

    companion object {
        const val CHANNEL = "com.ixriza.sdk/app_service"
    }
}

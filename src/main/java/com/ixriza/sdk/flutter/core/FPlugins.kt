package com.ixriza.sdk.flutter.core

import com.ixriza.sdk.flutter.core.services.FLTSDKAppService
import io.flutter.plugin.common.BinaryMessenger

object FPlugins {
    /** The default engine's messenger; null while there is no engine. */
    val appRegistry: BinaryMessenger?
        get() = FlutterManager.default?.dartExecutor

    /** Makes the app service on the registry's messenger; null without one. */
    @JvmStatic
    fun register(registry: BinaryMessenger?): FLTSDKAppService? = registry?.let { FLTSDKAppService(it) }
}

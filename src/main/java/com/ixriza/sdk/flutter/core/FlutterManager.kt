package com.ixriza.sdk.flutter.core

import android.app.Application
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

object FlutterManager {
    /** Id of the default engine in FlutterEngineCache, for FlutterFragment's cached-engine builder. */
    const val ENGINE_ID = "ixriza_sdk_default_engine"

    /** The SDK's default Flutter engine; null until initEngine makes it. */
    var default: FlutterEngine? = null

    /** Makes the default engine, starts its Dart entry point and caches it under ENGINE_ID. */
    @JvmStatic
    fun initEngine(application: Application) {
        val engine = FlutterEngine(application)
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        FlutterEngineCache.getInstance().put(ENGINE_ID, engine)
        default = engine
    }
}

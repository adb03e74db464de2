/* Stand-in for Flutter's FlutterEngine: a renderer and a Dart executor, with no native engine. */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.renderer.FlutterRenderer

class FlutterEngine(context: Context) {
    val renderer = FlutterRenderer()
    val dartExecutor = DartExecutor()
}

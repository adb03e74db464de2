/*
 * Stand-in for Flutter's FlutterView: a plain FrameLayout that draws nothing. It keeps its
 * viewport metrics in the private field viewportMetrics, fills width and height from its size and
 * hands them to its engine's renderer.
 */
package io.flutter.embedding.android

import android.content.Context
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.renderer.FlutterRenderer

class FlutterView(context: Context, private val engine: FlutterEngine) : FrameLayout(context) {
    private val viewportMetrics = FlutterRenderer.ViewportMetrics()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewportMetrics.width = w
        viewportMetrics.height = h
        engine.renderer.setViewportMetrics(viewportMetrics)
    }
}

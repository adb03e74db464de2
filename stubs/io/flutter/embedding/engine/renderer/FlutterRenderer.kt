/*
 * Stand-in for Flutter's FlutterRenderer: nothing is drawn. It keeps a copy of the last viewport
 * metrics it was given, as the Flutter side would see them.
 */
package io.flutter.embedding.engine.renderer

class FlutterRenderer {
    var lastViewportMetrics: ViewportMetrics? = null
        private set

    fun setViewportMetrics(viewportMetrics: ViewportMetrics) {
        lastViewportMetrics = viewportMetrics.copy()
    }

    data class ViewportMetrics(
        var devicePixelRatio: Float = 1f,
        var width: Int = 0,
        var height: Int = 0,
        var viewPaddingTop: Int = 0,
        var viewPaddingRight: Int = 0,
        var viewPaddingBottom: Int = 0,
        var viewPaddingLeft: Int = 0,
        var physicalTouchSlop: Int = -1
    )
}

/* Stand-in for Flutter's FlutterEngineCache: the process-wide engines by id. */
package io.flutter.embedding.engine

/**
 * Keeps engines by id but, unlike Flutter's cache, has no contains, remove or clear.
 */
class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance() = instance
    }
}

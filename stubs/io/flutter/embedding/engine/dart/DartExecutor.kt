/*
 * Stand-in for Flutter's DartExecutor: no Dart VM runs. It notes that its entry point was started
 * and keeps, in order, every call sent to Dart, so a run can read what reached the Flutter side.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall

class DartExecutor : BinaryMessenger {
    val sent = mutableListOf<Pair<String, MethodCall>>()

    var isExecutingDart = false
        private set

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        isExecutingDart = true
    }

    override fun send(channel: String, message: MethodCall) {
        sent.add(channel to message)
    }

    class DartEntrypoint {
        companion object {
            @JvmStatic
            fun createDefault() = DartEntrypoint()
        }
    }
}

/*
 * Stand-in for Flutter's BinaryMessenger (Flutter's Android embedding is served by no registry
 * here): what a MethodChannel sends to Dart is handed to it as a plain MethodCall.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, message: MethodCall)
}

/* Stand-in for Flutter's MethodCall: a method name and its arguments, as sent to Dart. */
package io.flutter.plugin.common

data class MethodCall(val method: String, val arguments: Any?)

// Stand-in for the Flutter embedding's MethodCall: only what this project uses.
package io.flutter.plugin.common

/** A call from the Dart side: the name of the method to run. */
class MethodCall(@JvmField val method: String?)

// Stand-in for the Flutter embedding's BinaryMessenger: only what this project uses.
package io.flutter.plugin.common

/** Keeps each channel's handler by channel name, for whatever plays the Dart side to call. */
class BinaryMessenger {
    /**
     * Flutter's BinaryMessenger is an interface; this stub just maps channel names to handlers.
     */
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
}

// Stand-in for the Flutter embedding's MethodChannel: only what this project uses.
package io.flutter.plugin.common

/** A named channel whose handler answers the Dart side's method calls. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    /** Registers [handler] under this channel's name, replacing any earlier one. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    /** Answers the calls that arrive on a channel. */
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** Where a handler sends its answer to one call. */
    interface Result {
        /**
         * Unlike Flutter's MethodChannel.Result, this stub has no error method.
         */
        fun success(result: Any?)
        fun notImplemented()
    }
}

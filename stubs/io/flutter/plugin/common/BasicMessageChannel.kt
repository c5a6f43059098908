// Stand-in for the Flutter embedding's BasicMessageChannel: only what this project uses.
package io.flutter.plugin.common

/** A channel of plain messages; only its reply type is used here. */
class BasicMessageChannel {

    /** Takes the Dart side's reply to a message. */
    interface Reply<T> {
        fun reply(reply: T?)
    }
}

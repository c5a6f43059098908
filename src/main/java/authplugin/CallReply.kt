/*
 * The contract for answering one Dart call: a value, an error, or plain completion.
 */
package authplugin

/** Answers one call from the Dart side: with a value, with an error, or as done. */
interface CallReply {
    fun success(value: Any?)
    fun error(error: Exception)
    fun complete()
}

/*
 * A lambda-friendly callback that takes whether the Dart side handled a key event.
 */
package keys

/** Told whether the Dart side handled a key event. */
fun interface KeyResponseHandler {
    fun onResponse(handled: Boolean)
}

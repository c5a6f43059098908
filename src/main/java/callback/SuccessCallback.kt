/*
 * A single-method interface, so a lambda can take a succeeded task's value.
 */
package callback

/** Takes the value of a task that succeeded. */
fun interface SuccessCallback {
    fun invoke(value: Any?)
}

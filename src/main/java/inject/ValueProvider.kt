/*
 * A single-method interface, so a lambda can supply a value on demand.
 */
package inject

/** Supplies a value when asked. */
fun interface ValueProvider {
    fun get(): Any?
}

/*
 * Receives a ValueProvider through one callback once it is ready.
 */
package inject

/** Takes a provider once it is ready. */
interface ProviderHandler {
    fun onResult(result: ValueProvider)
}

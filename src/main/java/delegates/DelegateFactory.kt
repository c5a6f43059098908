/*
 * A single lookup from a Descriptor to the Delegate that serves it.
 */
package delegates

import descriptor.Descriptor

/** Gives the delegate for a descriptor. */
interface DelegateFactory {
    fun getDelegate(descriptor: Descriptor): Delegate
}

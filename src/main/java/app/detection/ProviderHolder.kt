/*
 * Shares the current AuthComponent across threads; SecurityCallHandler.onResult sets or clears it.
 */
package app.detection

import auth.AuthComponent
import java.util.concurrent.atomic.AtomicReference

/** Holds the current AuthComponent, or null when there is none. */
class ProviderHolder {
    val current = AtomicReference<AuthComponent?>()
}

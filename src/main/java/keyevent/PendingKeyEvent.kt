package keyevent

import keys.KeyResponseHandler

/** A key event sent to the Dart side, waiting for its reply. */
class PendingKeyEvent(val handler: KeyResponseHandler)

package auth

import actioncode.CodeDetails

/** An action code about an email address: the address now, and the one before the change. */
class EmailCodeInfo(override val value: String?, val previousValue: String?) : CodeDetails()

package auth

import actioncode.CodeDetails

/** An action code about an email address: the address now, and the one before the change. */
class EmailCodeInfo(@JvmField val value: String?, val previousValue: String?) : CodeDetails() {
    override fun getValue(): String? = value
}

package auth

/** A fetched token. */
class TokenResult(val value: String?)

package auth

/** The signed-in user. */
class SignInResult(val uid: String?, val email: String?)

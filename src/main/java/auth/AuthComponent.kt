package auth

/** The auth service's component, handed in once it is ready. */
class AuthComponent

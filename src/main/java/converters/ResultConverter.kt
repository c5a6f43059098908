/*
 * Maps a sign-in result to a uid and email map, keeping nulls.
 */
package converters

import auth.SignInResult

/** Turns results into the maps that go back to the Dart side. */
object ResultConverter {
    fun convert(result: SignInResult): Map<String, Any?> = mapOf("uid" to result.uid, "email" to result.email)
}

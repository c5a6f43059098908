/*
 * Tests SecurityCallHandler outside the channel: built from a receiver and an int type, it acts as
 * task listener, key-event reply, provider handler, delegate factory, position converter and
 * success callback. Robolectric supplies the main looper that task listeners run on, and org.json.
 */
package app.detection

import android.os.Looper
import auth.AuthComponent
import auth.CodeOutcome
import auth.EmailCodeInfo
import auth.SignInResult
import auth.TokenResult
import authplugin.CallReply
import authplugin.CodeCheckResult
import callback.SuccessCallback
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import delegates.Delegate
import descriptor.Descriptor
import keyevent.PendingKeyEvent
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import seeking.StreamInfo
import java.util.concurrent.CancellationException

/** The callback jobs that SecurityCallHandler serves beside the channel. */
@RunWith(RobolectricTestRunner::class)
class SecurityCallHandlerTest {
    /** Records what the handler sends back: values, errors, and "complete". */
    private class Replies : CallReply {
        val sent = ArrayList<Any?>()
        override fun success(value: Any?) { sent.add(value) }
        override fun error(error: Exception) { sent.add(error) }
        override fun complete() { sent.add("complete") }
    }

    /** Adds a handler of [type] as [task]'s listener and gives what it replied. */
    private fun replies(type: Int, task: Task<Any?>): List<Any?> {
        val replies = Replies()
        // The type picks how the finished task becomes replies.
        task.addOnCompleteListener(SecurityCallHandler(replies, type))
        // Play services runs these listeners on the main thread, so without idling the looper,
        // sent would still be empty.
        shadowOf(Looper.getMainLooper()).idle()
        return replies.sent
    }

    @Test
    fun keyEventReplyTellsTheHandlerOnce() {
        val answers = ArrayList<Boolean>()
        val handler = SecurityCallHandler(PendingKeyEvent { answers.add(it) }, 0)
        handler.reply(JSONObject("{\"handled\":true}"))
        // A missing handled key counts as false, as a null reply does.
        handler.reply(JSONObject("{\"other\":1}"))
        handler.reply(null)
        assertEquals(listOf(true, false, false), answers)
    }

    @Test
    fun authComponentIsStoredAndCleared() {
        val holder = ProviderHolder()
        val component = AuthComponent()
        // onResult stores whatever the provider gives in holder.current.
        SecurityCallHandler(holder, 2).onResult { component }
        assertSame(component, holder.current.get())
        // A null from the provider clears the holder.
        SecurityCallHandler(holder, 0).onResult { null }
        assertNull(holder.current.get())
    }

    @Test
    fun getDelegateGivesTheHeldDelegate() {
        val ref = Ref.ObjectRef<Delegate>()
        ref.element = object : Delegate {}
        // The Ref's own element comes back, so identity is what is checked.
        assertSame(ref.element, SecurityCallHandler(ref, 0).getDelegate(Descriptor()))
    }

    @Test
    fun clampPositionConvertsAndHoldsWithinTheStream() {
        val handler = SecurityCallHandler(StreamInfo(44_100, 200_000), 0)
        // 2,500,000 µs at 44,100 samples a second is 2.5 × 44,100 = 110,250 samples.
        assertEquals(110_250L, handler.clampPosition(2_500_000))
        // A negative position is held at 0.
        assertEquals(0L, handler.clampPosition(-1_000_000))
        // 60 s is 2,646,000 samples, past the end, so it is held at 200,000 - 1.
        assertEquals(199_999L, handler.clampPosition(60_000_000))
    }

    @Test
    fun taskRepliesFollowTheType() {
        val user = mapOf("uid" to "u1", "email" to "a@example.com")
        // Type 13 sends the same uid and email map that ResultConverter.convert gives.
        assertEquals(listOf(user), replies(13, Tasks.forResult(SignInResult("u1", "a@example.com"))))
        val failure = IllegalArgumentException("bad password")
        // A failed task sends its own exception as the error.
        assertEquals(listOf(failure), replies(13, Tasks.forException(failure)))
        // A cancelled task has no exception, yet a CancellationException is still sent.
        assertTrue(replies(15, Tasks.forCanceled()).single() is CancellationException)
        // Type 15 answers with complete(), not with success(null).
        assertEquals(listOf("complete"), replies(15, Tasks.forResult(null)))
        // Type 16 sends the result unchanged, while type 24 unwraps TokenResult.value.
        assertEquals(listOf("code"), replies(16, Tasks.forResult("code")))
        assertEquals(listOf("token"), replies(24, Tasks.forResult(TokenResult("token"))))
    }

    @Test
    fun actionCodeCheckMapsTheOperation() {
        // single() also fails the test unless exactly one reply came.
        fun check(outcome: CodeOutcome) = replies(18, Tasks.forResult(outcome)).single() as CodeCheckResult
        val email = EmailCodeInfo("new@example.com", "old@example.com")

        // Operation 1 becomes 3 and keeps only the current address.
        val verify = check(CodeOutcome(1, email))
        assertEquals(listOf(3, "new@example.com", null), listOf(verify.operation, verify.data!!.value, verify.data!!.previousValue))
        // Operation 4 becomes 5, with both values dropped.
        val signIn = check(CodeOutcome(4, email))
        assertEquals(listOf(5, null, null), listOf(signIn.operation, signIn.data!!.value, signIn.data!!.previousValue))
        // Operation 2 becomes 4 and is the only one that keeps the previous address.
        val change = check(CodeOutcome(2, email))
        assertEquals(listOf(4, "new@example.com", "old@example.com"), listOf(change.operation, change.data!!.value, change.data!!.previousValue))

        // With no details, operation 0 becomes 2, and data is still non-null.
        val reset = check(CodeOutcome(0, null))
        assertEquals(listOf(2, null, null), listOf(reset.operation, reset.data!!.value, reset.data!!.previousValue))
        // Operation 3 is refused: an IllegalStateException comes back as the error.
        assertTrue(replies(18, Tasks.forResult(CodeOutcome(3, email))).single() is IllegalStateException)
    }

    @Test
    fun onSuccessHandsOnTheValue() {
        val values = ArrayList<Any?>()
        // Type 7 forwards each value unchanged, null included.
        val handler = SecurityCallHandler(SuccessCallback { values.add(it) }, 7)
        handler.onSuccess("value")
        handler.onSuccess(null)
        assertEquals(listOf("value", null), values)
    }
}

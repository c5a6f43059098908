package errors

import java.util.concurrent.CancellationException

/** Gives the error to send back for a task that did not succeed. */
object ExceptionMapper {
    /** The task's exception; a task that ended with none was cancelled, and the error says so. */
    fun toError(exception: Exception?): Exception = exception ?: CancellationException("The task was cancelled")
}

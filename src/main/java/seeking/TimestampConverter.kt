/*
 * Converts microsecond positions to sample indices that stay inside the stream.
 */
package seeking

/** Turns a position in microseconds into a sample index within the stream. */
interface TimestampConverter {
    fun clampPosition(timeUs: Long): Long
}

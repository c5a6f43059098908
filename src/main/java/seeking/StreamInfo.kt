package seeking

/** A stream's sample rate, in samples a second, and its length in samples. */
class StreamInfo(val sampleRate: Long, val totalSamples: Long)

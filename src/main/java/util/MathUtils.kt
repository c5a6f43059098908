package util

/** Small numeric helpers. */
object MathUtils {
    /** [value] held within [low]..[high]. */
    fun constrain(value: Long, low: Long, high: Long): Long = if (value < low) low else if (value > high) high else value
}

/*
 * Position and duration in milliseconds, plus a done flag.
 */
package com.zenvevex.app.data

data class Progress(
    val positionMs: Long,
    val durationMs: Long,
    val done: Boolean,
) {
    /**
     * Done gives 1; 30000 of 60000 ms gives 0.5; zero duration gives 0.
     */
    val fraction: Float
        get() = if (done) 1f else if (durationMs > 0) {
            (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
}

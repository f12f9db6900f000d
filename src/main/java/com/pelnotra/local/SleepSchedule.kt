package com.pelnotra.local

/**
 * Sleep policy. A missing duration represents the explicit
 * "end after this item" mode, while a positive duration always has a hard
 * real-time deadline.
 */
internal data class SleepSchedule(
    val startMs: Long,
    val durationMs: Long?,
    val fade: Boolean,
    val finishTrack: Boolean,
) {
    /**
     * Null in the end-after-this-item mode, which has no deadline at all.
     */
    val deadlineMs: Long?
        get() = durationMs?.let { startMs + it }

    fun volumeFactor(now: Long): Float {
        val limit = durationMs ?: return 1f
        if (!fade) return 1f
        val elapsed = now - startMs
        return when {
            // Integer steps over the duration. For 20 minutes (1_200_000 ms) the factor is 1 until
            // 600_000 ms, .75 from there, and .5 from 900_000 ms on.
            elapsed >= 3 * limit / 4 -> .5f
            elapsed >= limit / 2 -> .75f
            else -> 1f
        }
    }

    /** The next time the fade factor changes, or [deadlineMs] after the final step. */
    fun nextCheck(now: Long): Long {
        // Throws in the end-after-item mode, which has no steps to schedule.
        val limit = requireNotNull(durationMs)
        return when (volumeFactor(now)) {
            // Without fade the factor never leaves 1, so the only check left is the deadline.
            1f -> if (fade) startMs + limit / 2 else startMs + limit
            .75f -> startMs + 3 * limit / 4
            else -> startMs + limit
        }
    }
}

package com.evrerix.neemovod.data.model

data class Program(
    val id: String,
    val channelId: String,
    val mediaItem: MediaItem,
    val startTimeMs: Long,
    val endTimeMs: Long
) {
    /**
     * Whether now lies within this program block (the end is exclusive).
     */
    val isCurrent: Boolean
        get() = System.currentTimeMillis().let { it >= startTimeMs && it < endTimeMs }

    /**
     * Fraction (0..1) of completion for this scheduled program block
     */
    fun currentProgress(nowMs: Long = System.currentTimeMillis()): Float {
        if (nowMs < startTimeMs) return 0f
        if (nowMs >= endTimeMs) return 1f
        val totalDuration = endTimeMs - startTimeMs
        if (totalDuration <= 0L) return 0f
        // Example: start 0, end 1,000,000, now 250,000 gives 0.25.
        return (nowMs - startTimeMs).toFloat() / totalDuration.toFloat()
    }

    /**
     * Remaining seconds until the program completely ends
     */
    fun remainingSeconds(nowMs: Long = System.currentTimeMillis()): Long {
        if (nowMs >= endTimeMs) return 0L
        // Integer division truncates, so 1,999 ms left reports 1 second.
        return ((endTimeMs - nowMs) / 1000L).coerceAtLeast(0L)
    }

    /**
     * Milliseconds elapsed since program's start
     */
    fun elapsedMs(nowMs: Long = System.currentTimeMillis()): Long {
        if (nowMs <= startTimeMs) return 0L
        // Capped at the block length, so any time past the end returns endTimeMs - startTimeMs.
        return (nowMs - startTimeMs).coerceAtMost(endTimeMs - startTimeMs)
    }
}

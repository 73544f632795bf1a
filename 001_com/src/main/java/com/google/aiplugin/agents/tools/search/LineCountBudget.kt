package com.google.aiplugin.agents.tools.search

import java.util.concurrent.atomic.AtomicLong

/**
 * Cumulative byte-read budget across a single search-tool invocation. Each per-file
 * read costs whatever bytes it pulls off the filesystem; the budget caps the total
 * across all files in the invocation. A single file larger than [maxFileBytes] is
 * rejected outright — it will not be counted and will return `null` line counts.
 *
 * The consumed byte count is kept in an [AtomicLong], so a budget can be shared between threads.
 */
class LineCountBudget(
    /** 5 MiB per file by default. */
    val maxFileBytes: Long = 5L * 1024 * 1024,
    /** 20 MiB total across all files in one tool call by default. */
    val maxAggregateBytes: Long = 20L * 1024 * 1024
) {
    /**
     * Only grows; nothing in this class resets it, so one instance serves exactly one invocation.
     */
    private val bytesRead = AtomicLong(0)

    /**
     * Clamped at zero because a block may report more bytes than the limit it was given, pushing
     * the total past the cap.
     */
    fun remaining(): Long = (maxAggregateBytes - bytesRead.get()).coerceAtLeast(0)

    fun consume(bytes: Long) {
        if (bytes > 0) bytesRead.addAndGet(bytes)
    }

    /**
     * Run a file-read operation only if its *stated* size fits within the remaining
     * budget and under the per-file cap. The callback must return the result AND
     * the number of bytes actually consumed so the budget can be decremented post-hoc.
     */
    inline fun <T> withBudget(
        statedSize: Long = 0L,
        block: (effectiveMaxBytes: Long) -> Pair<T?, Long>
    ): T? {
        // Zero stated size means unknown and skips the size checks, so the block alone must honour
        // the limit it is given.
        if (statedSize > maxFileBytes) return null
        val remaining = remaining()
        if (remaining <= 0) return null
        if (statedSize > 0 && statedSize > remaining) return null

        // For example, with 2 MiB left of the aggregate, a file gets a 2 MiB limit even though the
        // per-file cap is 5 MiB.
        val effective = minOf(maxFileBytes, remaining)
        // Check and consume are separate steps, so concurrent callers can each pass the check and
        // overshoot the aggregate together.
        val (result, bytes) = block(effective)
        if (bytes > 0) consume(bytes)
        return result
    }
}

package holdings.metanet.jinos

/**
 * Crash-loop detection: counts hits inside a sliding time window rather than
 * demanding [maxCrashes] in a row. Only timestamps are kept.
 */
class CrashLoop(
    private val maxCrashes: Int = 3,
    private val windowMs: Long = 10 * 60_000,
) {
    init {
        // A single hit can never count as a loop.
        require(maxCrashes >= 2) { "maxCrashes must be >= 2" }
        require(windowMs > 0) { "windowMs must be positive" }
    }

    /**
     * Kept oldest first; prune depends on that order.
     */
    private val hits = ArrayDeque<Long>()

    private fun prune(nowMs: Long) {
        // Window 600000 at now 1000000 gives cutoff 400000; a hit at exactly 400000 is kept.
        val cutoff = nowMs - windowMs
        while (hits.isNotEmpty() && hits.first() < cutoff) hits.removeFirst()
    }

    /** Record a hit at [nowMs], dropping hits that fell out of the window. */
    fun record(nowMs: Long) {
        prune(nowMs)
        hits.addLast(nowMs)
    }

    /** Whether at least [maxCrashes] hits lie inside the window. */
    fun isLooping(nowMs: Long): Boolean {
        prune(nowMs)
        return hits.size >= maxCrashes
    }

    /** Hits currently inside the window. */
    fun count(nowMs: Long): Int {
        prune(nowMs)
        return hits.size
    }

    /** Forget all hits. */
    fun reset() = hits.clear()

    /** Snapshot for persistence between launches, oldest first. */
    fun snapshot(): List<Long> = hits.toList()

    /** Restore persisted hits. Out-of-order input is tolerated. */
    fun restore(stamps: List<Long>) {
        hits.clear()
        // Sorted because prune stops at the first hit still inside the window.
        hits.addAll(stamps.sorted())
    }
}

package com.quanedex.airplaytv.player

/**
 * Shared audio/video resync mark: a decoder whose queue overflows sets it, and both drain threads
 * drop their stale backlog when they see it change.
 */
object SyncClock {
    /**
     * Written and read by different drain threads; 0 means no resync yet.
     */
    @Volatile var lastResyncAtMs = 0L
}

package uk.callevo.holly.net

/**
 * A channel's source as the UI can show it. A file source carries transport timing; a live source
 * carries [LiveSource] instead, with no transport.
 */
data class SourceState(
    val kind: String = "",
    val path: String? = null,       // the loaded file; null = none
    val loaded: Boolean = false,
    val ready: Boolean = false,
    val playing: Boolean = false,
    val loop: Boolean = false,
    val rate: Double = 1.0,
    val position: Double = 0.0,  // seconds, as of stampMs
    val duration: Double = 0.0,  // seconds
    val fit: String? = null,
    val stampMs: Long = 0L,      // time (ms) when position was sampled
    val live: LiveSource? = null, // a live (non-file) source, if any
) {
    /** True when a file-mode transport applies -- i.e. nothing live is streaming. */
    val hasTransport: Boolean get() = live == null

    /** The playback position (seconds) at [nowMs], extrapolated from the last sample while playing. */
    fun positionAt(nowMs: Long): Double {
        // An unloaded source reports 0 whatever position holds.
        if (!loaded) return 0.0
        // When paused, or with zero or negative duration, the sampled position is returned
        // unchanged.
        if (playing && !(duration <= 0.0)) {
            val ahead = position + (nowMs - stampMs) / 1000.0 * rate
            return when {
                // A negative rate can carry the estimate below the start.
                ahead < 0.0 -> 0.0
                ahead <= duration -> ahead
                // Wraps: duration 10, position 9, 3 s later at rate 1 gives 12, so 2.
                loop -> ahead % duration
                else -> duration
            }
        }
        return position
    }

    /** Display name for the loaded file (last path segment); null when nothing is loaded. */
    val name: String? get() = path?.substringAfterLast('/')
}

package uk.callevo.holly.net

/**
 * `AudioLinkState` — the audio link's current state as seen by this operator.
 */
data class AudioLinkState(
    val endpoint: String = "",
    val channels: Int = 0,
    val samples: List<String> = emptyList(),
    /** Channels in use; null = unknown (offer all). */
    val inUse: List<Int>? = null,
    val jspaLanes: List<JspaLane> = emptyList(),
    val engaged: List<List<String>> = emptyList(),
    val jspaParamsRev: Int = -1,
    val mode: String = "",
    val state: String = "off",
    val refusal: String? = null,
    val engine: String = "?",
    val onsetsArmed: Boolean = false,
    val degraded: Boolean = false,
    val bpm: Double = 0.0,
    val onsetCount: Long = 0,
    val strength: Double = 0.0,
    val offsetMs: Double = 0.0,
    val trimMs: Double = 0.0,
    val reconnects: Long = 0,
    val parseErrors: Long = 0,
) {
    /** The channels to offer: those in use (or all channels when unknown);
     *  a `current >= 0` not among them is added, keeping the list sorted. */
    fun offeredChannels(current: Int = -1): List<Int> {
        // When inUse is null, channels 0 to channels-1 are offered; for example, channels = 3
        // gives [0, 1, 2], and zero channels gives an empty list.
        val base = inUse ?: (0 until channels).toList()
        return if (current >= 0 && !base.contains(current))
            (base + current).sorted() else base
    }

    /**
     * A null inUse means unknown, so every channel, even one out of range, counts as in use.
     */
    fun isInUse(ch: Int): Boolean = inUse?.contains(ch) ?: true
}

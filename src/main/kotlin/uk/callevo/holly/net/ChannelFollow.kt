package uk.callevo.holly.net

/**
 * Which audio channel a channel follows, and which signals react to it.
 */
data class ChannelFollow(
    /** Followed audio channel; <0 ⇒ not following. */
    val audio: Int = -1,
    val level: Boolean = true,
    val amount: Double = 1.0,
    val position: Boolean = true,
    val clips: Boolean = true,
    val stutter: Boolean = true,
    val stutterDark: Double = 0.5,
    val stutterCapHz: Double = 3.0,
) {
    /**
     * Channel 0 is a real channel, so only a negative value means not following.
     */
    val following: Boolean get() = audio >= 0
}

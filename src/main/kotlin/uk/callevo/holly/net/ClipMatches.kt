/*
 * Bundles audio (default -1), an optional FollowedSample and a list of suggestions.
 */
package uk.callevo.holly.net

data class ClipMatches(
    val audio: Int = -1,
    val sample: FollowedSample? = null,
    val clips: List<ClipSuggestion> = emptyList(),
)

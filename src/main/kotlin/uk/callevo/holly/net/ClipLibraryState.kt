package uk.callevo.holly.net

/**
 * `listed` separates a library not yet listed from one with no clips.
 */
data class ClipLibraryState(
    val listed: Boolean = false,
    val clips: List<Clip> = emptyList(),
    val details: Map<String, ClipDetails> = emptyMap(),
    /** Clips flagged as having no thumbnail. */
    val noThumb: Set<String> = emptySet(),
)

/*
 * Holds one sample's uid, name, sentence and words; pushed starts false.
 */
package uk.callevo.holly.net

data class FollowedSample(
    val uid: String,
    val name: String,
    val sentence: String,
    val words: List<String>,
    val pushed: Boolean = false,
)

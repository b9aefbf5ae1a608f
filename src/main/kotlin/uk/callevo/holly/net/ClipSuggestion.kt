/*
 * A suggested clip, given by path and name, with a score and shared strings.
 */
package uk.callevo.holly.net

data class ClipSuggestion(val path: String, val name: String, val score: Double, val shared: List<String>)

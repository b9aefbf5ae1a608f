/*
 * Holds a clip's width, height and duration without checking their values.
 */
package uk.callevo.holly.net

data class ClipDetails(
    val width: Int,
    val height: Int,
    val duration: Double,
)

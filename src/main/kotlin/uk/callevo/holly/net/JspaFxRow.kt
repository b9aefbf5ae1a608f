/*
 * Ties a jspa to a key at a depth; curve defaults to "lin".
 */
package uk.callevo.holly.net

data class JspaFxRow(
    val jspa: String,
    val key: String,
    val depth: Double,
    val curve: String = "lin",
    val follow: Double = 0.0,
)

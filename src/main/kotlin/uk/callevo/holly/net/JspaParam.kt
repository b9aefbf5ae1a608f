/*
 * Immutable description of one parameter; readOnly and unit have defaults, so callers may give
 * only the first four.
 */
package uk.callevo.holly.net

data class JspaParam(
    val key: String,
    val name: String,
    val module: String,
    val isBool: Boolean,
    val readOnly: Boolean = false,
    val unit: String = "",
)

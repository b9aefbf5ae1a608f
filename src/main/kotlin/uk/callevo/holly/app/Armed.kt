package uk.callevo.holly.app

/**
 * What is armed, and the scope it was armed in.
 */
data class Armed(
    val what: String,
    val scope: Any,
)

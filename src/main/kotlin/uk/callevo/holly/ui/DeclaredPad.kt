package uk.callevo.holly.ui

/** A declared pad. */
data class DeclaredPad(
    val x: String,
    val y: String,
    val name: String,
    val main: Boolean = false,
    val flipY: Boolean = false,
)

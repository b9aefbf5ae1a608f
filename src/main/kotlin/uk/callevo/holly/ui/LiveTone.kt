/*
 * Declares a closed, three-value enum of live display tones.
 */
package uk.callevo.holly.ui

enum class LiveTone { NEUTRAL, GOOD, ATTENTION }

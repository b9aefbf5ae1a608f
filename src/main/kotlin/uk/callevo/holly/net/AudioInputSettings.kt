package uk.callevo.holly.net

/**
 * The operator-tunable input controls: gain and threshold.
 */
data class AudioInputSettings(val gain: Double = 1.0, val threshold: Double = 3.0)

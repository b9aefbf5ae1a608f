/*
 * Defines four fixed status color ramps (success, warning, error, info), each passing eleven
 * opaque ARGB colors positionally to StatusRamp.
 */
package uk.callevo.holly.ui.themes

import androidx.compose.ui.graphics.Color
import uk.callevo.holly.ui.StatusRamp

/**
 * A singleton, so each ramp is built once and shared by all readers.
 */
object Status {
    /**
     * Colors run from darkest to lightest green; the last two are identical, so those positions
     * render alike.
     */
    val success = StatusRamp(
        Color(0xFF002D06),
        Color(0xFF00450D),
        Color(0xFF066519),
        Color(0xFF237D2E),
        Color(0xFF3A9743),
        Color(0xFF5BBE62),
        Color(0xFF7DD681),
        Color(0xFF9BEC9D),
        Color(0xFFCAFFCA),
        Color(0xFFE1FFE0),
        Color(0xFFE1FFE0)
    )

    /**
     * Amber darkens to cream; the last three arguments repeat one color.
     */
    val warning = StatusRamp(
        Color(0xFF472D00),
        Color(0xFF624000),
        Color(0xFF865900),
        Color(0xFFA46E00),
        Color(0xFFC38400),
        Color(0xFFEFA831),
        Color(0xFFFFC673),
        Color(0xFFFFE3BE),
        Color(0xFFFFF3E4),
        Color(0xFFFFF3E4),
        Color(0xFFFFF3E4)
    )

    /**
     * The only ramp here with eleven distinct colors.
     */
    val error = StatusRamp(
        Color(0xFF320001),
        Color(0xFF540004),
        Color(0xFF810009),
        Color(0xFFA51116),
        Color(0xFFC42E2B),
        Color(0xFFF45249),
        Color(0xFFFF7F73),
        Color(0xFFFFA69B),
        Color(0xFFFFCDC6),
        Color(0xFFFFE9E6),
        Color(0xFFFFF2F0)
    )

    /**
     * Dark to pale blue; the final two entries match.
     */
    val info = StatusRamp(
        Color(0xFF002641),
        Color(0xFF003B61),
        Color(0xFF02578B),
        Color(0xFF1F6EA7),
        Color(0xFF3686C3),
        Color(0xFF56ACF0),
        Color(0xFF80C5FF),
        Color(0xFFAFDAFF),
        Color(0xFFE1F1FF),
        Color(0xFFEDF6FF),
        Color(0xFFEDF6FF)
    )
}

/*
 * Exercises how engine parameters map between a value and the travel of a control. For each
 * ParamCurve it takes a non-stepped parameter from ENGINE_PARAMS, or a hand-made EXP_DOWN one when
 * none exists, and checks that normToValue and valueToNorm undo each other. The other tests cover
 * clamping, rounding of steps, NaN input and the text shown for stepped, degree, percent and plain
 * values.
 */
package uk.callevo.holly.engine

import kotlin.test.Test
import kotlin.test.assertEquals

class ParamMathTest {
    /**
     * first throws when no parameter has the key, so a renamed key fails the test instead of being
     * skipped.
     */
    private fun param(key: String) = ENGINE_PARAMS.first { it.key == key }

    @Test
    fun everyCurveMapsValueToTravelAndBack() {
        val expDown = EngineParam(0, "t", "t.x", "X", 0.0, 0.99, 0.0, ParamCurve.EXP_DOWN, 0.0, 1.0, 1056, "")
        // Only non-stepped entries are taken, because rounding to steps would break the round
        // trip; expDown fills in for a curve that no such entry uses.
        val samples = ParamCurve.entries.map { c -> ENGINE_PARAMS.firstOrNull { it.curve == c && !it.stepped } ?: expDown }
        for (p in samples) {
            for (t in listOf(0.0, 0.25, 0.5, 0.8, 1.0)) {
                assertEquals(t, p.valueToNorm(p.normToValue(t)), 1e-9, "${p.key} (${p.curve}) at $t")
            }
        }
        // With a range of 0 to 0.99, EXP_DOWN puts the middle of travel at 0.9, well above the
        // linear 0.495.
        assertEquals(0.9, expDown.normToValue(0.5), 1e-12)
        // For EXP from 20 to 20000, the middle of travel is the geometric mean: sqrt(20 × 20000) ≈
        // 632.456.
        assertEquals(632.456, EngineParam(0, "t", "t.f", "F", 20.0, 20000.0, 20.0, ParamCurve.EXP, 0.0, 0.0, 0, "").normToValue(0.5), 1e-3)
    }

    @Test
    fun clampHoldsTheRangeAndRoundsSteps() {
        val hue = param("colour.hue")
        assertEquals(180.0, hue.clamp(500.0))
        assertEquals(-180.0, hue.clamp(-500.0))
        // A NaN value falls back to the default, while a NaN travel below gives the bottom of the
        // range.
        assertEquals(hue.default, hue.clamp(Double.NaN))
        assertEquals(0.0, hue.valueToNorm(-999.0))
        assertEquals(1.0, hue.valueToNorm(999.0))
        assertEquals(-180.0, hue.normToValue(Double.NaN))
        val bound = param("feedback.boundMode")
        // Stepped values round to the nearest whole step: 2.5 goes up to 3 and 2.4 goes down to 2.
        assertEquals(3.0, bound.clamp(2.5))
        assertEquals(2.0, bound.clamp(2.4))
    }

    @Test
    fun textOfSteppedPeriodicAndPlainValues() {
        assertEquals("Clear", param("feedback.boundMode").text(2.0))
        assertEquals("Mirror", param("feedback.boundMode").text(9.0))
        assertEquals("-12.50\u00b0", param("colour.hue").text(-12.5))
        assertEquals("12.5 %", param("feedback.decay").text(0.125))
        assertEquals("1.500\u00d7", param("colour.brightness").text(1.5))
        assertEquals("0.1235", param("colour.liftR").text(0.123456))
        // general keeps four significant digits, so 9999.7 carries over into "1e+04". fixed(0.125,
        // 2) gives "0.12", rounding the tie down.
        assertEquals("1e+04", general(9999.7, 4))
        assertEquals("0.12", fixed(0.125, 2))
    }
}

/*
 * Checks the pure control arithmetic behind the UI with fixed numbers and exact results: knob
 * travel from drags and wheel notches, pairing parameters onto XY pads, pad travel and mod boxes,
 * the colour triple wheel, RGB triples, and how modulation lanes are grouped by kind. A change to
 * a scale factor, a clamp or a pairing rule fails here before it reaches a screen. The helper p
 * builds linear parameters that differ only in id, key, name and range, so the pairing rules are
 * tested on those fields alone.
 */
package uk.callevo.holly.ui

import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.ParamCurve
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ControlMathTest {
    /**
     * Every parameter is linear on module "m", and the trailing fields are zero or empty, so no
     * curve affects travel.
     */
    private fun p(id: Int, key: String, name: String, min: Double = 0.0, max: Double = 1.0, default: Double = 0.0) =
        EngineParam(id, "m", key, name, min, max, default, ParamCurve.LIN, 0.0, 0.0, 0, "")

    @Test
    fun knobTravelFromDragAndWheelClampsOrWraps() {
        // 90 px up from the middle is half of a coarse drag; fine needs five times the distance.
        assertEquals(1.0, travelFromDrag(0.5, 100.0, 10.0, fine = false), 1e-12)
        // 300 px is far past a full drag from 0.5, so the travel clamps to exactly 1.0 and needs
        // no tolerance.
        assertEquals(1.0, travelFromDrag(0.5, 300.0, 0.0, fine = false))
        // The same 90 px in fine mode counts as 18 px: a tenth of travel, taking 0.5 to 0.6.
        assertEquals(0.6, travelFromDrag(0.5, 100.0, 10.0, fine = true), 1e-12)
        // A wheel notch up (negative delta) raises by one step, whatever its size.
        assertEquals(0.52, travelFromWheel(0.5, -3.0, fine = false), 1e-12)
        // A fine notch down moves 0.004, a fifth of the coarse 0.02 step.
        assertEquals(0.496, travelFromWheel(0.5, 1.0, fine = true), 1e-12)
        // From 0.01 a coarse notch down would reach -0.01, so it clamps to 0.0.
        assertEquals(0.0, travelFromWheel(0.01, 1.0, fine = false))
        // Wrapping controls carry past the ends instead of stopping.
        assertEquals(0.1, travelFromDragWrapped(0.9, 36.0, 0.0, fine = false), 1e-12)
        // From 0.0 a coarse notch down wraps round to 0.98 instead of clamping.
        assertEquals(0.98, travelFromWheelWrapped(0.0, 1.0, fine = false), 1e-12)
        assertEquals(0.75, wrap01(-0.25))
    }

    @Test
    fun padPairsByKeyAndDeclaredList() {
        val x = p(7, "warp.tiltX", "Tilt X")
        val y = p(8, "warp.tiltY", "Tilt Y")
        val rot = p(20, "feedback.rotate", "Rotate")
        val zoom = p(21, "feedback.zoom", "Zoom")
        val loose = p(30, "warp.amount", "Amount")
        // Tilt X and Tilt Y pair by their X/Y key stems, consecutive ids and shared name stem, and
        // the pad takes the stem "Tilt"; the rotate and zoom pair is joined by a middle dot; the
        // loose parameter is returned in the rest list.
        val (pads, rest) = splitPadPairs(listOf(x, loose, y, rot, zoom))
        assertEquals(listOf("Tilt", "Rotate · Zoom"), pads.map { it.name })
        assertTrue(pads[1].main)
        assertEquals(listOf(loose), rest)
        // A Y that does not follow its X by id, or whose name does not share the stem, stays loose.
        assertTrue(splitPadPairs(listOf(x, p(9, "warp.tiltY", "Tilt Y"))).first.isEmpty())
        // "Lean Y" does not share the "Tilt" stem, so no pad forms.
        assertTrue(splitPadPairs(listOf(x, p(8, "warp.tiltY", "Lean Y"))).first.isEmpty())
    }

    @Test
    fun padTravelFromPointsDragsAndValues() {
        // Pixels count down, travel counts up, and both are clamped to the pad.
        assertEquals(PadTravel(0.25, 0.75), travelFromPoint(200.0, 100.0, 50.0, 25.0))
        // A point past the right and bottom edges clamps to x 1.0 and y 0.0.
        assertEquals(PadTravel(1.0, 0.0), travelFromPoint(200.0, 100.0, 400.0, 300.0))
        // A fine drag of half the pad moves a fifth of that.
        assertEquals(PadTravel(0.6, 0.4), travelFromPadDrag(PadTravel(0.5, 0.5), 0.0, 0.0, 200.0, 100.0, 100.0, 50.0, 0.2))
        // A flipped pad's travel and values invert each other.
        val pair = PadPair(p(1, "text.size", "Size", max = 10.0), p(2, "text.y", "Y", min = -1.0), "Size · Y", "k", flipY = true)
        // Size 2.5 over 0..10 is 0.25; Y -0.5 over -1..1 is also 0.25, and the flip turns it into
        // 0.75.
        val t = padTravel(pair, 2.5, -0.5)
        assertEquals(0.25, t.x, 1e-12)
        assertEquals(0.75, t.y, 1e-12)
        val (vx, vy) = valuesForTravel(pair, t)
        assertEquals(2.5, vx, 1e-12)
        assertEquals(-0.5, vy, 1e-12)
        // The mod box is clamped to the pad, and nothing is drawn for negligible depths.
        val box = modBox(PadTravel(0.9, 0.5), 0.4, 0.2)!!
        // Rounding to nine decimals absorbs floating error from the subtractions.
        assertEquals(listOf(0.7, 0.4, 1.0, 0.6), listOf(box.left, box.bottom, box.right, box.top).map { Math.round(it * 1e9) / 1e9 })
        assertNull(modBox(PadTravel(0.5, 0.5), 0.004, 0.0))
    }

    @Test
    fun tripleWheelRoundTripsAndGamut() {
        // A grey sits at the centre; any colour comes back from its wheel point.
        val grey = wheelFromTravels(0.4, 0.4, 0.4)
        assertEquals(0.4, grey.master, 1e-12)
        assertEquals(0.0, grey.x, 1e-12)
        assertEquals(0.0, grey.y, 1e-12)
        val back = travelsFromWheel(wheelFromTravels(0.9, 0.2, 0.5))
        assertEquals(listOf(0.9, 0.2, 0.5), back.map { Math.round(it * 1e9) / 1e9 })
        // A master move shifts all three and clips each channel.
        assertEquals(listOf(1.0, 0.5, 0.7), travelsWithMaster(0.9, 0.2, 0.4, 0.8).map { Math.round(it * 1e9) / 1e9 })
        // At angle 0 the radius is 0.75 for a master of 0.5 and 0 for a master of 1.0; at 30
        // degrees it is 0.75 divided by the cosine of 30 degrees.
        assertEquals(0.75, gamutRadius(0.5, 0.0), 1e-12)
        assertEquals(0.0, gamutRadius(1.0, 0.0))
        assertEquals(0.75 / kotlin.math.cos(Math.PI / 6), gamutRadius(0.5, 30.0), 1e-12)
    }

    @Test
    fun tripleSplitNeedsConsecutiveIdsAndMatchingNames() {
        val r = p(4, "c.tintR", "Tint R")
        val g = p(5, "c.tintG", "Tint G")
        val b = p(6, "c.tintB", "Tint B")
        // R, G and B with ids 4, 5 and 6 and a shared "Tint" stem form one triple; the unrelated
        // parameter stays in the rest list.
        val (triples, rest) = splitTriples(listOf(r, g, b, p(9, "c.x", "X")))
        assertEquals(listOf("Tint"), triples.map { it.name })
        assertEquals(listOf("c.x"), rest.map { it.key })
        // The colour words are stripped from the shared name, and the order must be red, green,
        // blue, so the shuffled call below gives null.
        assertEquals("Emitter Colour", sharedRgbName(p(0, "a", "Emitter Colour Red"), p(1, "b", "Emitter Colour Green"), p(2, "c", "Emitter Colour Blue")))
        assertNull(sharedRgbName(g, r, b))
        // Id 7 for blue leaves a gap after green's 5, so no triple forms.
        assertTrue(splitTriples(listOf(r, g, p(7, "c.tintB", "Tint B"))).first.isEmpty())
    }

    @Test
    fun lanesGroupByKindWithTheBroadLaneFirst() {
        // A jspa lane is "jspa" followed by a single letter; two letters fall to OTHER.
        assertEquals(LaneKind.GENERATOR, laneKind("lfo3"))
        assertEquals(LaneKind.MANUAL, laneKind("manual2"))
        assertEquals(LaneKind.JSPA, laneKind("jspaA"))
        assertEquals(LaneKind.OTHER, laneKind("jspaAB"))
        // Within ENERGY, "level" is listed ahead of bass and mid whatever the input order, and
        // every kind is a key even when its list is empty.
        val groups = groupLanes(listOf("bass", "lfo0", "level", "bpm", "mid"))
        assertEquals(listOf("level", "bass", "mid"), groups.getValue(LaneKind.ENERGY))
        assertEquals(listOf("lfo0"), groups.getValue(LaneKind.GENERATOR))
        assertEquals(LaneKind.entries.toSet(), groups.keys)
        assertTrue(groups.getValue(LaneKind.MANUAL).isEmpty())
    }
}

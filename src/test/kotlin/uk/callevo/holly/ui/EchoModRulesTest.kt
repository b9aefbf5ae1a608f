/*
 * Checks the echo time track and the modulation source rules. Echo time is measured in bars, a
 * quarter of the beat count, and sits on a 21-notch track with the longest times on the left, so x
 * runs from 0 to 1 in steps of 0.05. The source tests cover how sourceId builds ids, the order in
 * which modSources lists sources, how a route finds its source by that id, and how groupSources
 * files sources by family.
 */
package uk.callevo.holly.ui

import uk.callevo.holly.net.JspaParam
import uk.callevo.holly.net.ModRoute
import uk.callevo.holly.net.SlotAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class EchoModRulesTest {
    @Test
    fun echoTimeToXAndBack() {
        // 2 beats (half a bar) sits on the seventh of 21 notches: x 0.3, and back.
        assertEquals(0.3, echoTimeToX(0.5), 1e-12)
        // 2 beats is the seventh notch, index 6, so it sits at x 6 × 0.05 = 0.3.
        assertEquals(0.5, echoXToTime(0.3, free = false), 1e-12)
        // Every notch survives the round trip when synced.
        for ((beats, _) in ECHO_DIVISIONS) assertEquals(beats / 4, echoXToTime(echoTimeToX(beats / 4), false), 1e-9)
        // Past either end the position pins; off the track the time pins to the ends.
        assertEquals(0.0, echoTimeToX(3.0))
        assertEquals(1.0, echoTimeToX(0.001))
        // Off the left end in synced mode the time is 2.0 bars, the longest notch's 8 beats.
        assertEquals(2.0, echoXToTime(-0.5, free = false))
        // At the right end free mode gives the shortest division, 0.0625 beats.
        assertEquals(0.0625 / 4, echoXToTime(1.0, free = true), 1e-12)
        // Free lands between notches: halfway from 2 beats to 1.75 beats.
        assertEquals(1.875 / 4, echoXToTime(0.325, free = true), 1e-12)
        // The time reads as its division, or as beats when it is none.
        assertEquals("1/2", echoTimeText(0.5))
        assertEquals("1/8T", echoTimeText(1.0 / 12))
        // A time that matches no division reads as beats with two decimals.
        assertEquals("1.23 beat", echoTimeText(1.2345 / 4))
        // Repeats above 0.05 under the feedback, whatever its sign, at most 8.
        assertEquals(4, echoRepeats(0.5, 1.0))
        assertEquals(4, echoRepeats(-0.5, 1.0))
        // Feedback of 1.0 never decays, so the count stops at the cap of 8.
        assertEquals(8, echoRepeats(1.0, 1.0))
    }

    @Test
    fun modSourcesAndTheirIds() {
        // The id joins mode, lane and trigger with colons, leaving the trigger empty when it is
        // null; a jspa key replaces all three.
        assertEquals("add:bass:", sourceId("add", "bass", null))
        assertEquals("sampleHold:random:onset", sourceId("sampleHold", "random", "onset"))
        assertEquals("jspa:filter.cutoff", sourceId("add", "bass", null, "filter.cutoff"))

        val table = listOf(JspaParam("filter.cutoff", "Cutoff", "filter", false))
        val sources = modSources(listOf("random", "bass"), listOf("onset"), listOf("add", "sampleHold"), table)
        // Combos lead, then the lanes as levels, the raw triggers, then the Manual GUI settings.
        assertEquals(listOf("Rnd@Hit", "Rnd", "Bass", "Hit!", "Flt Cutof"), sources.map { it.label })
        // Without the sample-and-hold mode there is no combo.
        assertEquals(listOf("Rnd", "Bass", "Hit!"), modSources(listOf("random", "bass"), listOf("onset"), listOf("add")).map { it.label })

        // A route finds its source by the shared id; an unlisted jspa route is rebuilt from its key.
        val at = SlotAddress(0, 1)
        assertEquals("Rnd@Hit", sourceOf(sources, ModRoute(0, "warp.amount", at, 0.5, "random", "onset", "sampleHold"))?.label)
        // The label is rebuilt from the jspa key alone, with no list entry.
        assertEquals("Gt thres", sourceOf(emptyList(), ModRoute(1, "warp.amount", at, 0.5, jspa = "gate.thres"))?.label)
        // A plain lane route that is not in the list finds nothing.
        assertNull(sourceOf(emptyList(), ModRoute(2, "warp.amount", at, 0.5, "bass")))
    }

    @Test
    fun groupSourcesByFamily() {
        val table = listOf(JspaParam("gate.engaged", "Engaged", "gate", false))
        val sources = modSources(
            listOf("beatPhase", "level", "random", "manual0", "jspaA", "custom"),
            listOf("beat"), listOf("add", "sampleHold"), table,
        )
        val groups = groupSources(sources).associate { (name, group) -> name to group.map { it.id } }
        // Families come in a fixed order, not in the order of the input lanes.
        assertEquals(listOf("tempo", "sound", "random", "pulse", "ctrl", "other", "jspa"), groups.keys.toList())
        assertEquals(listOf("add:beatPhase:", "add:random:"), groups["tempo"])
        assertEquals(listOf("sampleHold:random:beat"), groups["random"])
        // A raw trigger has an empty lane between the colons.
        assertEquals(listOf("add::beat"), groups["pulse"])
        // Manual and jspa lanes are fed by a controller; anything unknown falls to "other".
        assertEquals(listOf("add:manual0:", "add:jspaA:"), groups["ctrl"])
        assertEquals(listOf("add:custom:"), groups["other"])
        assertEquals(listOf("jspa:gate.engaged"), groups["jspa"])
        // Empty groups are dropped.
        assertEquals(listOf("sound"), groupSources(modSources(listOf("bass"), emptyList(), emptyList())).map { it.first })
    }
}

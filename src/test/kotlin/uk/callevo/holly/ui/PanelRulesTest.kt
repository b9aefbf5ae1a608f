/*
 * Checks small panel rules with fixed inputs: tap tempo, lap and generator wording, the LFO rate
 * fader's log curve, clip collection labels, picking the cue line under a cursor, and the mix
 * readout.
 */
package uk.callevo.holly.ui

import uk.callevo.holly.net.Clip
import uk.callevo.holly.net.ModState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PanelRulesTest {
    @Test
    fun tapTempoAveragesTheLastFiveTapsAndRestartsAfterAPause() {
        val taps = mutableListOf<Long>()
        // A first tap has no interval to measure, so no tempo yet.
        assertNull(tapTempo(taps, 0))
        // Taps 500 ms apart give 60000 / 500 = 120 bpm.
        assertEquals(120.0, tapTempo(taps, 500))
        assertEquals(120.0, tapTempo(taps, 1000))
        // Over two seconds since the last tap starts a new count.
        assertNull(tapTempo(taps, 3500))
        // Only the last five taps count: a slow first tap falls out.
        taps.clear()
        for (at in listOf(0L, 1000L, 1100L, 1200L, 1300L)) tapTempo(taps, at)
        // The last five taps, 1000 to 1400, are 100 ms apart, giving 600 bpm; the slow gap after
        // the tap at 0 no longer counts.
        assertEquals(600.0, tapTempo(taps, 1400))
    }

    @Test
    fun lapsReadInWordsAndGeneratorsSayTheirSetting() {
        assertEquals(
            listOf("a quarter beat", "half a beat", "1 beat", "2 beats", "1 bar", "6 beats", "2 bars", "3.5 beats"),
            listOf(0.25, 0.5, 1.0, 2.0, 4.0, 6.0, 8.0, 3.5).map(::lapWords),
        )
        // A lap of 0 beats means a free LFO, so lfo0 reads its period, 1 / 0.4 = 2.5 s; lfo1's 16
        // beats read as 4 bars.
        val mod = ModState(lfoRates = listOf(0.4, 1.0), lfoBeats = listOf(0.0, 16.0), randomEvery = "bar")
        assertEquals("free 2.5s", generatorSetting("lfo0", mod))
        assertEquals("4 bars", generatorSetting("lfo1", mod))
        assertEquals("per bar", generatorSetting("random", mod))
        // There is no third LFO entry, and "12" is not a generator name, so both give null.
        assertNull(generatorSetting("lfo2", mod))
        assertNull(generatorSetting("12", mod))
    }

    @Test
    fun lfoRateMapsToTheFaderOnALogCurveAndBack() {
        // 0.02 Hz is the bottom of the fader and 0.4 Hz its middle, a factor of 20 per half, so
        // the top is 0.02 × 400 = 8 Hz.
        assertEquals(0.0, lfoToFader(0.02))
        assertEquals(0.5, lfoToFader(0.4), 1e-12)
        assertEquals(1.0, lfoToFader(100.0))
        assertEquals(1.3, faderToLfo(lfoToFader(1.3)), 1e-9)
        // A fader value of 2.0 is past the top, so the rate stops at 8 Hz.
        assertEquals(8.0, faderToLfo(2.0), 1e-9)
        // 0.05 Hz is one lap per 20 seconds.
        assertEquals("20s", lfoPeriod(0.05))
    }

    @Test
    fun clipLabelsPutTheRootFirstThenFoldersCaseBlind() {
        val clips = listOf("b/x.mp4", "a.mp4", "B2/y.mp4", "a/z.mp4", "b/w.mp4").map { Clip(it, it) }
        // The root's empty label leads, then the folders sorted ignoring case, with each folder
        // listed once.
        assertEquals(listOf("", "a", "b", "B2"), clipLabels(clips))
    }

    @Test
    fun cueAtTakesTheLineUnderTheCursor() {
        // Offset 3 is the start of "cd"; offset 2 is the end of "ab", before its newline.
        assertEquals("cd", cueAt("ab\ncd", 3))
        assertEquals("ab", cueAt("ab\ncd", 2))
        assertEquals("ab", cueAt("ab\ncd", 0))
        // An offset past the end takes the last line.
        assertEquals("cd", cueAt("ab\ncd", 99))
        // Offset 3 falls on the empty middle line, which gives an empty cue.
        assertEquals("", cueAt("ab\n\ncd", 3))
    }

    @Test
    fun mixReadoutSaysTheSidesLevelsOrLean() {
        // A crossfade within a hair of either end reads as that side alone.
        assertEquals("A", mixReadout("mix", 0.004))
        assertEquals("B", mixReadout("add", 1.0))
        // In mix at 0.3, A is at 70 and B at 30.
        assertEquals("A 70 / B 30", mixReadout("mix", 0.3))
        // In add, a crossfade a hair off the centre reads as full.
        assertEquals("add, full", mixReadout("add", 0.505))
        assertEquals("add 50%, towards A", mixReadout("add", 0.25))
        assertEquals("add 60%, towards B", mixReadout("add", 0.7))
    }
}

package uk.callevo.holly.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.width
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import stubs.engine.colourOf
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.SlotAddress

/** The library, mix and bus panels of the main window, as HollyApp lays them out, on a client
 *  joined to the engine stand-in. */
@OptIn(ExperimentalTestApi::class)
class PanelsTest {
    /** The main window on the engine stand-in, whose media root holds two pictures in collection
     *  a and a 75.4 s movie in b; [block] runs once the rack and the clips are in. */
    private fun onEngine(block: ComposeUiTest.(AppState, File) -> Unit) {
        val media = Files.createTempDirectory("holly-media").toFile()
        for (name in listOf("a/one.png", "a/two.png")) picture(File(media, name))
        // A movie's header is all the engine reads of it: a moov box holding an mvhd box with a
        // time scale of 1000 and a length of 75400.
        File(media, "b/loop.mp4").apply { parentFile.mkdirs() }.writeBytes(
            ByteBuffer.allocate(36).putInt(36).put("moov".toByteArray()).putInt(28).put("mvhd".toByteArray())
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(75_400).array(),
        )
        onStandIn(
            media, Files.createTempDirectory("holly-presets").toFile(),
            ready = { it.client.rack.value.channels >= 2 && it.client.clips.value.clips.size == 3 },
            content = { HollyApp(it) }, block = { block(it, media) },
        )
    }

    private fun picture(f: File) {
        f.parentFile.mkdirs()
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f)
    }

    /** The colour the window shows at ([x], [y]). */
    private fun ComposeUiTest.colourAt(x: Dp, y: Dp): Color =
        with(density) { onRoot().captureToImage().toPixelMap()[x.roundToPx(), y.roundToPx()] }

    private fun near(a: Color, b: Color) =
        abs(a.red - b.red) < 0.06f && abs(a.green - b.green) < 0.06f && abs(a.blue - b.blue) < 0.06f

    @Test
    fun theClipGridShowsTheEnginesClipsAndATileFiresOnTheChosenChannel() = onEngine { app, media ->
        // A collection shows only its clips.
        onNodeWithText("b").performClick()
        assertEquals("b", app.clipCollection)
        onNodeWithText("one").assertDoesNotExist()
        // A tile shows the engine's thumbnail and its clip's length.
        waitUntil(timeoutMillis = 5_000) { app.client.thumbs.image("b/loop.mp4") != null }
        onNodeWithText("1:15").assertExists()
        val tile = onNodeWithText("loop").getBoundsInRoot()
        // 9/32 of the tile's width below its top is half the height of a 16:9 area as wide as the
        // tile, the thumbnail's middle.
        val thumb = colourAt((tile.left + tile.right) / 2, tile.top + tile.width * 9f / 32f)
        // Setting the top byte gives full alpha, since Color(Int) reads the value as ARGB.
        assertTrue(near(Color(colourOf("b/loop.mp4") or 0xFF000000.toInt()), thumb))
        // The channel chip picks where a tile fires; the tile then carries that channel's badge.
        onNode(hasText("B") and hasClickAction()).performClick()
        onNodeWithText("loop").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.sources.value[1].let { it.path == "b/loop.mp4" && it.playing } }
        // After firing, the tile carries the B badge of its channel.
        onNodeWithText("loop").assert(hasText("B"))
        // Refresh lists what the media root holds now.
        picture(File(media, "a/three.png"))
        onNodeWithText("↻").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.clips.value.clips.size == 4 }
        // "All" shows every collection, so the picture in a appears alongside the others.
        onNodeWithText("All").performClick()
        onNodeWithText("three").assertExists()
    }

    @Test
    fun aSceneSavedUnderItsNameRecallsWithOrWithoutMotionSavesOverAndGoes() = onEngine { app, _ ->
        val mod = app.client.mod
        // The client's setters are called on the UI thread, the dispatcher it runs on.
        runOnUiThread {
            app.client.setCrossfade(0.2)
            app.client.setModCell(SlotAddress(0, 0), "feedback.amount", 0.5, "lfo0")
        }
        waitUntil(timeoutMillis = 5_000) { app.client.mix.value.crossfade == 0.2 && mod.value.routes.size == 1 }
        onNodeWithTag("library-scenes").performClick()
        onNode(hasSetTextAction()).performTextInput("Kick")
        onNodeWithTag("scene-save").performClick()
        // The name "Kick" is saved under the id "kick", and the draft field empties.
        waitUntil(timeoutMillis = 5_000) { app.client.library.value.presets.any { it.id == "kick" && it.name == "Kick" } }
        assertEquals("", app.presetDraft)

        // Without +mod a recall leaves the motion as it stands.
        runOnUiThread {
            app.client.setCrossfade(0.9)
            app.client.clearModCell(mod.value.routes.single().index)
        }
        waitUntil(timeoutMillis = 5_000) { app.client.mix.value.crossfade == 0.9 && mod.value.routes.isEmpty() }
        onNodeWithTag("scene-kick").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.mix.value.crossfade == 0.2 }
        // Without +mod the recall restores the crossfade but leaves the routes empty.
        assertTrue(mod.value.routes.isEmpty())
        // With +mod switched on, the same recall also brings back the saved route.
        onNodeWithText("+mod").performClick()
        onNodeWithTag("scene-kick").performClick()
        waitUntil(timeoutMillis = 5_000) { mod.value.routes.singleOrNull()?.key == "feedback.amount" }

        // Saved over, the scene recalls the new state.
        runOnUiThread { app.client.setCrossfade(0.7) }
        waitUntil(timeoutMillis = 5_000) { app.client.mix.value.crossfade == 0.7 }
        // Saving over the scene replaces its crossfade of 0.2 with 0.7.
        onNodeWithTag("scene-over-kick").performClick()
        runOnUiThread { app.client.setCrossfade(0.1) }
        waitUntil(timeoutMillis = 5_000) { app.client.mix.value.crossfade == 0.1 }
        onNodeWithTag("scene-kick").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.mix.value.crossfade == 0.7 }

        onNodeWithTag("scene-delete-kick").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.library.value.presets.isEmpty() }
        // Once the last scene is gone the list shows its empty message.
        onNodeWithText("none saved yet").assertExists()
    }

    @Test
    fun theMixSetsTheCrossfaderTheLevelsTheBlendAndTheCurve() = onEngine { app, _ ->
        val mix = app.client.mix
        // Dragged, the crossfader follows; a double tap centres it.
        onNodeWithTag("crossfader").performMouseInput {
            // A drag from the centre to a quarter of the width sets the crossfade to about 0.25.
            moveTo(center); press(); moveTo(percentOffset(0.25f, 0.5f)); release()
        }
        waitUntil(timeoutMillis = 5_000) { abs(mix.value.crossfade - 0.25) < 0.02 }
        // The double tap lands at 0.9, yet it sets exactly 0.5, the centre.
        onNodeWithTag("crossfader").performMouseInput { doubleClick(percentOffset(0.9f, 0.5f)) }
        waitUntil(timeoutMillis = 5_000) { mix.value.crossfade == 0.5 }
        // Each channel's level fader sets that channel's level.
        onNodeWithTag("level-0").performMouseInput { click(percentOffset(0.3f, 0.5f)) }
        // The second fader is scrolled into view before the click.
        onNodeWithTag("level-1").performScrollTo().performMouseInput { click(percentOffset(0.6f, 0.5f)) }
        waitUntil(timeoutMillis = 5_000) { abs(mix.value.levels[0] - 0.3) < 0.02 && abs(mix.value.levels[1] - 0.6) < 0.02 }
        onNode(hasText("add") and hasClickAction()).performClick()
        // Under add, the curve no longer applies.
        waitUntil(timeoutMillis = 5_000) { mix.value.blend == "add" && !mix.value.curveApplies }
        onNode(hasText("soft") and hasClickAction()).performClick()
        waitUntil(timeoutMillis = 5_000) { mix.value.curve == 1.0 }
    }

    @Test
    fun theBusPanelKeepsTempoShowsTheLanesAndSetsGeneratorsAndLanes() = onEngine { app, _ ->
        val t = app.client.telemetry
        waitUntil(timeoutMillis = 5_000) { t.laneNames.isNotEmpty() }
        // Lanes are looked up by name, so lane needs the names loaded first.
        fun lane(name: String) = t.lane(t.laneNames.indexOf(name))
        // The rig starts at 120.0 bpm.
        onNodeWithText("120.0").assertExists()
        // Quick taps ask for more than the lane holds: it stops at its top, 200 bpm.
        repeat(2) { onNodeWithText("TAP").performClick(); Thread.sleep(20) }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("200.0")).fetchSemanticsNodes().isNotEmpty() }

        // The meters and the beat counter draw their own lanes: bass full, the bar at its third beat.
        runOnUiThread { app.client.setLane("bass", 1.0); app.client.setLane("barPhase", 0.6) }
        waitUntil(timeoutMillis = 5_000) { lane("bass") == 1.0 && lane("barPhase") == 0.6 }
        val bass = onNodeWithText("Bass").getBoundsInRoot()
        // 4 dp above the Bass label the meter is lit, since bass is full.
        assertTrue(near(Palette.lane, colourAt((bass.left + bass.right) / 2, bass.top - 4.dp)))
        val from = onNodeWithText("INT").getBoundsInRoot().left
        val tap = onNodeWithText("TAP").getBoundsInRoot()
        // The beat counter spans from INT's left edge to TAP's left edge as four cells with 4 dp
        // gaps, so one cell is the span less 16 dp, divided by 4.
        val beat = (tap.left - from - 4.dp * 4) / 4
        // A bar phase of 0.6 is 2.4 of 4 beats, so the third cell is lit; its middle lies two
        // cells and two gaps in, plus half a cell.
        assertTrue(near(Palette.lane, colourAt(from + (beat + 4.dp) * 2 + beat / 2, (tap.top + tap.bottom) / 2)))

        // Generator timing: an LFO's lap in beats, a free LFO's rate, the random value's rhythm.
        onNodeWithTag("generator-lfo0").performClick()
        // A lap of 4.0 beats reads as "1 bar", and a synced LFO has no rate fader.
        onNodeWithTag("lap-4.0").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.mod.value.lfoBeats[0] == 4.0 }
        onNodeWithText("1 bar").assertExists()
        onNodeWithTag("rate-lfo0").assertDoesNotExist()
        // A click just inside the right end of lfo1's rate fader sets a rate above 5 Hz.
        onNodeWithTag("rate-lfo1").performMouseInput { click(centerRight - Offset(1f, 0f)) }
        waitUntil(timeoutMillis = 5_000) { app.client.mod.value.lfoRates[1] > 5.0 }
        onNodeWithTag("generator-random").performClick()
        onNodeWithTag("random-beat").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.mod.value.randomEvery == "beat" }

        // Opened, the bus drives a manual lane by hand and learns a JSPA lane.
        onNodeWithTag("bus-open").performClick()
        val m1 = onNodeWithText("M1").getBoundsInRoot()
        // 60 dp right of the M1 label, at its vertical middle, is on the manual lane's control, so
        // the click raises manual0 above 0.
        onRoot().performMouseInput { click(Offset((m1.right + 60.dp).toPx(), ((m1.top + m1.bottom) / 2).toPx())) }
        waitUntil(timeoutMillis = 5_000) { lane("manual0") > 0.0 }
        onNodeWithTag("jspa-lane-0").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.audioLink.value?.jspaLanes?.get(0)?.learning == true }
        onNodeWithText("move it in jspa…").assertExists()
        // A second click on the learning lane stops the learning.
        onNodeWithTag("jspa-lane-0").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.audioLink.value?.jspaLanes?.get(0)?.learning == false }
    }
}

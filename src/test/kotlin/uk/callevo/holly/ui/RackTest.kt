/*
 * Exercises the rack's controls through Compose's UI test harness against a live engine connection
 * from onStandIn, and checks that each gesture reaches the client's state. onEngine writes a
 * temporary preset folder holding one LUT file, waits until the rack reports at least one chain,
 * then runs a test body on the shown content. Most tests first put an effect in slot 0 of channel
 * 0 with effectIs, act on tagged nodes, then poll the client's rack, params, library, mod or midi
 * flows with waitUntil, because the engine answers asynchronously. The helpers answered, drag and
 * setsAndResets keep the gesture-then-wait-for-answer pattern in one place.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.MouseButton
import androidx.compose.ui.test.MouseInjectionScope
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import uk.callevo.holly.app.AppState
import uk.callevo.holly.engine.PARAM_BY_KEY
import uk.callevo.holly.net.SlotAddress

@OptIn(ExperimentalTestApi::class)
class RackTest {
    /**
     * The one slot the tests act on, channel 0 and slot 0, which matches tags such as "slot-0-0",
     * "presets-0-0" and "more-0-0".
     */
    private val at = SlotAddress(0, 0)

    /**
     * The app on a client joined to the engine stand-in, showing [content] once the rack is in.
     * As in the program, the client runs on the main (UI) dispatcher, and the test's own moves
     * on the app go through the UI thread too.
     */
    private fun onEngine(
        // In a scrolling box, as the main window holds the rack.
        content: @Composable (AppState) -> Unit = { Box(Modifier.verticalScroll(rememberScrollState())) { Rack(it, channelRange = 0..0) } },
        block: ComposeUiTest.(AppState) -> Unit,
    ) {
        // A new temporary folder per run, so saved presets never carry from one test to the next;
        // its luts subfolder holds a single file, which the LUT picker then lists under the tag
        // "lut-warm.cube".
        val presets = Files.createTempDirectory("holly-presets").toFile()
        File(presets, "luts").mkdirs()
        File(presets, "luts/warm.cube").writeText("LUT_3D_SIZE 2\n")
        // The ready check waits for chainCount above zero: until the engine's rack has arrived,
        // Rack has no slots and none of the tags the tests look up exist.
        onStandIn(presets = presets, ready = { it.client.rack.value.chainCount > 0 }, content = content, block = block)
    }

    /**
     * Sets the effect through the client rather than the effect menu, then waits up to 5 seconds
     * for the rack to report it; the waitForIdle after that lets composition catch up, so the
     * effect's own controls are in the tree before the caller looks them up.
     */
    private fun ComposeUiTest.effectIs(app: AppState, effect: String) {
        runOnUiThread { app.client.setSlot(at, effect) }
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.effectAt(at) == effect }
        waitForIdle()
    }

    /** Waits for the engine to answer [key] with a value other than [was] (the text comes only
     *  with the engine's answer), and gives that value. */
    private fun ComposeUiTest.answered(app: AppState, key: String, was: Double = 0.0): Double {
        // Both conditions are needed: non-null text shows the engine has answered for this key,
        // and a value other than [was] shows the answer is the new value rather than the old one.
        // With the default was of 0.0, any nonzero answer passes, so callers that only need some
        // change leave it out.
        waitUntil(timeoutMillis = 5_000) { app.client.params.text(at, key) != null && app.client.params.value(at, key) != was }
        return app.client.params.value(at, key)!!
    }

    @Test
    fun choosingAnEffectSetsTheSlotAndTheSlotShowsIt() = onEngine { app ->
        onNodeWithTag("slot-0-0").performClick()
        // The effect list is reached only after the slot is clicked open, so the two clicks must
        // come in this order.
        onNodeWithTag("effect-feedback").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.effectAt(at) == "feedback" }
        // The slot's controls follow its effect.
        waitUntil(timeoutMillis = 5_000) { onAllTagged("fader-feedback.amount") }
    }

    @Test
    fun turningAKnobSetsItsParameter() = onEngine { app ->
        effectIs(app, "feedback")
        // An upward drag of 40 pixels in two moves; answered then only checks that the value has
        // left 0.0, not the direction or the size of the change.
        onNodeWithTag("knob-feedback.tone").performMouseInput {
            moveTo(center)
            press()
            moveBy(Offset(0f, -20f))
            moveBy(Offset(0f, -20f))
            release()
        }
        answered(app, "feedback.tone")
    }

    @Test
    fun aSteppedChipPicksItsLabel() = onEngine { app ->
        effectIs(app, "mirror")
        // The chip's tag ends in the step's index, so "-1" is the second label, and the engine
        // reports a stepped parameter as that index: 1.0.
        onNodeWithTag("step-mirror.mode-1").performClick()
        assertEquals(1.0, answered(app, "mirror.mode"))
    }

    @Test
    fun slotPresetsSaveRecallAndClear() = onEngine { app ->
        effectIs(app, "feedback")
        // Set through the client rather than a control, so the saved preset holds exactly 0.5.
        runOnUiThread { app.client.setParam(at, "feedback.amount", 0.5) }
        onNodeWithTag("presets-0-0").performClick()
        // An empty preset slot saves the slot as it stands; a filled one recalls it.
        onNodeWithTag("fx-preset-0").performClick()
        // Moves the value to 0.1 so that a recall can be seen: the second click on the now filled
        // preset must bring back 0.5.
        runOnUiThread { app.client.setParam(at, "feedback.amount", 0.1) }
        onNodeWithTag("fx-preset-0").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.params.value(at, "feedback.amount") == 0.5 }
        // fxPresets is indexed by effect name and preset number, and null there means the clear
        // left no preset.
        onNodeWithTag("fx-preset-clear-0").performClick()
        assertEquals(null, app.fxPresets["feedback", 0])
    }

    /**
     * Inspector sits above a compact two-channel rack so that look buttons for both chain A
     * ("looks-0") and chain B ("looks-1") exist.
     */
    @Test
    fun aLookSavedShowsInTheListAndLoadsOntoTheChain() = onEngine({ app ->
        Column {
            Inspector(app)
            Rack(app, channelRange = 0..1, compact = true)
        }
    }) { app ->
        effectIs(app, "feedback")
        onNodeWithTag("looks-0").performClick()
        // onNode fails unless exactly one node accepts text input, so the look name field must be
        // the only editable field shown.
        onNode(hasSetTextAction()).performTextInput("trail")
        onNodeWithTag("look-save").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.library.value.chains.any { it.name == "trail" } }
        // The id is given by the engine's library, not by the test, and the listed look is tagged
        // with it.
        val id = app.client.library.value.chains.first { it.name == "trail" }.id
        // Opened on chain B, a tap on the listed look loads it there.
        onNodeWithTag("looks-1").performClick()
        onNodeWithTag("look-$id").performClick()
        // Loading the look onto chain B shows as the same effect in slot 0 of channel 1.
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.effectAt(SlotAddress(1, 0)) == "feedback" }
    }

    /**
     * Returns a Boolean rather than asserting, so it can serve as a waitUntil condition; no match
     * gives an empty list, not an error.
     */
    private fun ComposeUiTest.onAllTagged(tag: String): Boolean =
        onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * A one-step drag: press at the node's centre, a single move by [by], release; built as a
     * lambda so it can be passed to performMouseInput or to setsAndResets.
     */
    private fun drag(by: Offset): MouseInjectionScope.() -> Unit = { moveTo(center); press(); moveBy(by); release() }

    /** [gesture] on the control tagged [tag] sets [key], and a double click puts it back to its default. */
    private fun ComposeUiTest.setsAndResets(app: AppState, tag: String, key: String, gesture: MouseInjectionScope.() -> Unit) {
        // getValue throws for a key that is not in PARAM_BY_KEY, so every key passed here must be
        // a known parameter.
        val default = PARAM_BY_KEY.getValue(key).default
        onNodeWithTag(tag).performMouseInput(gesture)
        // Waits for an answer other than the default, which proves the gesture moved the parameter
        // before the reset is tried.
        answered(app, key, default)
        onNodeWithTag(tag).performMouseInput { doubleClick() }
        // A double click must bring the value back to the default exactly, not merely near it.
        waitUntil(timeoutMillis = 5_000) { app.client.params.value(at, key) == default }
    }

    @Test
    fun theControlsSetTheirParametersAndADoubleClickResetsThem() = onEngine { app ->
        effectIs(app, "colour")
        // Lift, gamma and gain are trims, not colours: no swatch writes 0..1 into them.
        onNodeWithTag("swatch-colour.gain").assertDoesNotExist()
        // The brightness bar is dragged 40 pixels to the right.
        setsAndResets(app, "colour-bar-colour.brightness", "colour.brightness", drag(Offset(40f, 0f)))
        onNodeWithTag("more-0-0").performClick()
        // The wheel's tag names colour.gain, but the parameter checked is the red component key
        // colour.gainR.
        setsAndResets(app, "wheel-colour.gain", "colour.gainR", drag(Offset(0f, -20f)))
        // A colour's swatch opens its picker, where a press picks the colour: the hue is the one
        // the colour has now, though it was set from outside after the swatch showed.
        effectIs(app, "threshold")
        // Green is set from outside, after the swatch is already on screen, to show that the
        // picker reads the colour as it is when opened.
        runOnUiThread { app.client.setParam(at, "threshold.colourAG", 1.0) }
        onNodeWithTag("swatch-threshold.colourA").performClick()
        // The hue bar is as wide as the field above it, not the window.
        onNodeWithTag("picker-hue-threshold.colourA").assertWidthIsEqualTo(160.dp)
        // A click at 80% across and 20% down the picker's field.
        onNodeWithTag("picker-field-threshold.colourA").performMouseInput { click(percentOffset(0.8f, 0.2f)) }
        // Red and green are each checked within 0.01; green needs no wait of its own because
        // answered has already waited for the red answer sent with it.
        assertEquals(0.16, answered(app, "threshold.colourAR"), 0.01)
        assertEquals(0.8, app.client.params.value(at, "threshold.colourAG")!!, 0.01)
        effectIs(app, "feedback")
        setsAndResets(app, "fader-feedback.amount", "feedback.amount", drag(Offset(0f, -30f)))
        // The pad is dragged diagonally, but only its X key is checked.
        setsAndResets(app, "pad-feedback.offset", "feedback.offsetX", drag(Offset(30f, -30f)))
        effectIs(app, "rgbshift")
        // The polar control is dragged 30 pixels to the right and is checked through
        // rgbshift.amount.
        setsAndResets(app, "polar-rgbshift", "rgbshift.amount", drag(Offset(30f, 0f)))
    }

    @Test
    fun aDoubleClickWhoseSecondPressSlipsStillResets() = onEngine { app ->
        /** The second press moves [slip] before it lets go: the value lands by the default, not
         *  back by where the drag [set] had left it. */
        fun slipResets(tag: String, key: String, set: Offset, slip: Offset) {
            val default = PARAM_BY_KEY.getValue(key).default
            onNodeWithTag(tag).performMouseInput(drag(set))
            // off is how far the drag moved the value from the default, the measure the final
            // check is scaled by.
            val off = abs(answered(app, key, default) - default)
            // click followed by press, move and release makes a double click whose second press
            // slips by [slip] pixels before letting go.
            onNodeWithTag(tag).performMouseInput { click(center); press(); moveBy(slip); release() }
            // The engine answers in order: once chain B's set is answered, so is the slip's.
            runOnUiThread { app.client.setParam(SlotAddress(1, 0), key, default) }
            waitUntil(timeoutMillis = 5_000) { app.client.params.text(SlotAddress(1, 0), key) != null }
            // Passes only if the value ends within half of the drag's offset from the default; for
            // example, a drag that moved it 0.3 away must leave it within 0.15. The key is the
            // failure message.
            assertTrue(abs(app.client.params.value(at, key)!! - default) < off / 2, key)
        }
        effectIs(app, "feedback")
        slipResets("fader-feedback.amount", "feedback.amount", Offset(0f, -30f), Offset(0f, 1f))
        slipResets("knob-feedback.tone", "feedback.tone", Offset(0f, -40f), Offset(0f, 1f))
        effectIs(app, "colour")
        slipResets("colour-bar-colour.brightness", "colour.brightness", Offset(40f, 0f), Offset(1f, 0f))
        onNodeWithTag("more-0-0").performClick()
        slipResets("wheel-colour.gain", "colour.gainR", Offset(0f, -20f), Offset(0f, 2f))
    }

    @Test
    fun theEchoCardTextCuesAndLutPickerReachTheEngine() = onEngine { app ->
        effectIs(app, "echo")
        // A drag on the delay pad sets time and feedback together; Latch and Ping are switches.
        onNodeWithTag("echo-delay-pad").performMouseInput { moveTo(percentOffset(0.1f, 0.5f)); press(); moveTo(percentOffset(0.3f, 0.2f)); release() }
        answered(app, "echo.time")
        answered(app, "echo.feedback")
        // Latched (as it starts), letting go of the pad leaves the send on.
        assertNotEquals(0.0, app.client.params.value(at, "echo.send"))
        onNodeWithTag("echo-latch").performClick()
        // Waiting for a value other than 1.0 catches the send falling to 0 once latch is switched
        // off.
        assertEquals(0.0, answered(app, "echo.send", 1.0))
        // Not latched, holding the pad throws the send and letting go takes it back.
        onNodeWithTag("echo-delay-pad").performMouseInput { moveTo(center); press() }
        waitUntil(timeoutMillis = 5_000) { app.client.params.value(at, "echo.send") == 1.0 }
        onNodeWithTag("echo-delay-pad").performMouseInput { release() }
        waitUntil(timeoutMillis = 5_000) { app.client.params.value(at, "echo.send") == 0.0 }
        onNodeWithTag("echo-ping").performClick()
        assertEquals(1.0, answered(app, "echo.pingPong"))
        // One cue a line: the line under the cursor is what the engine shows.
        effectIs(app, "text")
        // After typing both lines the cursor ends on "TWO", so that line is the one sent.
        onNodeWithTag("text-cues").assertIsDisplayed().performTextInput("HOLLY\nTWO")
        waitUntil(timeoutMillis = 5_000) { app.client.texts.value[at] == "TWO" }
        // Moving the cursor to the start puts it on the first line, which becomes the shown cue.
        onNodeWithTag("text-cues").performTextInputSelection(TextRange(0))
        waitUntil(timeoutMillis = 5_000) { app.client.texts.value[at] == "HOLLY" }
        effectIs(app, "lut")
        // The LUT list arrives asynchronously from the preset folder's luts file, so it is polled
        // for before the click.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("lut-warm.cube").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("lut-warm.cube").assertIsDisplayed().performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.lutAt(at) == "warm.cube" }
    }

    @Test
    fun theModPopupRoutesSourcesToAParameterAndLearnsMidi() = onEngine { app ->
        val key = "displace.speed"
        // Routes for this slot and key only; it is re-read on every call since each result is a
        // snapshot of the mod flow.
        fun routes() = app.client.mod.value.routes.filter { it.at == at && it.key == key }
        // jspa's parameter table, as an attached jspa sends it; the stand-in's own empty answer
        // came in before the slot did.
        waitUntil(timeoutMillis = 5_000) { app.client.audioLink.value != null }
        effectIs(app, "displace")
        // Fed through onText as if the engine had sent it: a parameter table with one entry, in
        // the module "filter".
        runOnUiThread { app.client.onText("""{"event":"jspaParams","params":[{"key":"filter.cutoff","name":"Cutoff","module":"filter"}]}""") }

        onNodeWithTag("mod-chip-$key").performClick()
        onNodeWithTag("source-tab-tempo").performClick()
        // Adds the first LFO from the tempo tab as a route source.
        onNodeWithTag("source-add:lfo0:").performClick()
        waitUntil(timeoutMillis = 5_000) { routes().size == 1 }
        onNodeWithTag("source-tab-jspa").performClick()
        onNodeWithTag("jspa-effect-filter").performClick()
        onNodeWithTag("source-jspa:filter.cutoff").performClick()
        waitUntil(timeoutMillis = 5_000) { routes().size == 2 }
        // sortedBy puts routes with no jspa source first, so the LFO route lands in lfo and the
        // jspa one in jspa.
        val (lfo, jspa) = routes().sortedBy { it.jspa != null }
        // Looks a route up by its index, since the lfo and jspa values are stale copies once the
        // routes change.
        fun now(index: Int) = routes().first { it.index == index }
        // A click at 95% of the width bar sets the LFO route's depth above 0.8.
        onNodeWithTag("mod-width-${lfo.index}").performMouseInput { click(percentOffset(0.95f, 0.5f)) }
        waitUntil(timeoutMillis = 5_000) { now(lfo.index).depth > 0.8 }
        // Every route's on switch shares one tag, so the LFO's is picked by its position in
        // routes(), which relies on the popup listing routes in that order.
        onAllNodesWithTag("mod-on-$key")[routes().indexOf(now(lfo.index))].performClick()
        waitUntil(timeoutMillis = 5_000) { !now(lfo.index).enabled }
        // The gate switch turns whileEngaged off for the jspa route.
        onNodeWithTag("mod-gate-${jspa.index}").performClick()
        waitUntil(timeoutMillis = 5_000) { !now(jspa.index).whileEngaged }

        // With the popup shut by a click outside it, a right drag on the knob sets the width of the
        // route its chip shows.
        onNodeWithTag("chain-0").performMouseInput { click(Offset(1f, 1f)) }
        // A right-button drag 30 pixels down, which must bring the LFO route's depth back below
        // 0.8.
        onNodeWithTag("knob-$key").performMouseInput {
            moveTo(center); press(MouseButton.Secondary); moveBy(Offset(0f, 30f)); release(MouseButton.Secondary)
        }
        waitUntil(timeoutMillis = 5_000) { now(lfo.index).depth < 0.8 }

        onNodeWithTag("mod-chip-$key").performClick()
        // Always removes the first listed route, then waits for 1 - it routes: one after the first
        // pass, none after the second.
        repeat(2) { onAllNodesWithTag("mod-remove-$key")[0].performClick(); waitUntil(timeoutMillis = 5_000) { routes().size == 1 - it } }
        // Learn arms and disarms; a bound control is listed and cleared.
        onNodeWithTag("midi-learn-$key").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.midi.value.armed(at, key) }
        onNodeWithTag("midi-learn-$key").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.midi.value.armedKey == null }
        // The binding is sent straight through the client, as if a MIDI control had been learned.
        runOnUiThread { app.client.send("""{"event":"setMidiBinding","index":0,"key":"$key","at":{"channel":0,"slot":0},"kind":"cc","midiChannel":0,"number":21}""") }
        waitUntil(timeoutMillis = 5_000) { app.client.midi.value.bindings.size == 1 }
        // onNodeWithText fails unless exactly one "x" is shown, here the only binding's clear
        // button.
        onNodeWithText("x").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.midi.value.bindings.isEmpty() }
    }
}

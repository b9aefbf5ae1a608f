package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.test.runComposeUiTest
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import stubs.engine.startEngine
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.net.SlotAddress

@OptIn(ExperimentalTestApi::class)
class RackTest {
    private val at = SlotAddress(0, 0)

    /**
     * The app on a client joined to the engine stand-in, showing [content] once the rack is in.
     * As in the program, the client runs on the main (UI) dispatcher, and the test's own moves
     * on the app go through the UI thread too.
     */
    private fun onEngine(content: @Composable (AppState) -> Unit = { Rack(it, channelRange = 0..0) }, block: ComposeUiTest.(AppState) -> Unit) {
        val port = ServerSocket(0).use { it.localPort }
        val engine = startEngine(port, presets = Files.createTempDirectory("holly-presets").toFile())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        try {
            val app = AppState(EngineClient(scope, "127.0.0.1", port))
            scope.launch { app.client.run() }
            runComposeUiTest {
                setContent { content(app) }
                waitUntil(timeoutMillis = 10_000) { app.client.rack.value.chainCount > 0 }
                block(app)
            }
        } finally {
            scope.cancel()
            engine.close()
        }
    }

    private fun ComposeUiTest.effectIs(app: AppState, effect: String) {
        runOnUiThread { app.client.setSlot(at, effect) }
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.effectAt(at) == effect }
        waitForIdle()
    }

    /** Waits for the engine to answer [key] with a value other than [was] (the text comes only
     *  with the engine's answer), and gives that value. */
    private fun ComposeUiTest.answered(app: AppState, key: String, was: Double = 0.0): Double {
        waitUntil(timeoutMillis = 5_000) { app.client.params.text(at, key) != null && app.client.params.value(at, key) != was }
        return app.client.params.value(at, key)!!
    }

    @Test
    fun choosingAnEffectSetsTheSlotAndTheSlotShowsIt() = onEngine { app ->
        onNodeWithTag("slot-0-0").performClick()
        onNodeWithTag("effect-feedback").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.effectAt(at) == "feedback" }
        // The slot's controls follow its effect.
        waitUntil(timeoutMillis = 5_000) { onAllTagged("fader-feedback.amount") }
    }

    @Test
    fun turningAKnobSetsItsParameter() = onEngine { app ->
        effectIs(app, "feedback")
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
        onNodeWithTag("step-mirror.mode-1").performClick()
        assertEquals(1.0, answered(app, "mirror.mode"))
    }

    @Test
    fun slotPresetsSaveRecallAndClear() = onEngine { app ->
        effectIs(app, "feedback")
        runOnUiThread { app.client.setParam(at, "feedback.amount", 0.5) }
        onNodeWithTag("presets-0-0").performClick()
        // An empty preset slot saves the slot as it stands; a filled one recalls it.
        onNodeWithTag("fx-preset-0").performClick()
        runOnUiThread { app.client.setParam(at, "feedback.amount", 0.1) }
        onNodeWithTag("fx-preset-0").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.params.value(at, "feedback.amount") == 0.5 }
        onNodeWithTag("fx-preset-clear-0").performClick()
        assertEquals(null, app.fxPresets["feedback", 0])
    }

    @Test
    fun aLookSavedShowsInTheListAndLoadsOntoTheChain() = onEngine({ app ->
        Column {
            Inspector(app)
            Rack(app, channelRange = 0..1, compact = true)
        }
    }) { app ->
        effectIs(app, "feedback")
        onNodeWithTag("looks-0").performClick()
        onNode(hasSetTextAction()).performTextInput("trail")
        onNodeWithTag("look-save").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.library.value.chains.any { it.name == "trail" } }
        val id = app.client.library.value.chains.first { it.name == "trail" }.id
        // Opened on chain B, a tap on the listed look loads it there.
        onNodeWithTag("looks-1").performClick()
        onNodeWithTag("look-$id").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.effectAt(SlotAddress(1, 0)) == "feedback" }
    }

    private fun ComposeUiTest.onAllTagged(tag: String): Boolean =
        onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
}

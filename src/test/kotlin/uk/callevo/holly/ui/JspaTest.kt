package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.ServerSocket
import kotlin.math.abs
import kotlin.test.Test
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.JspaLane
import uk.callevo.holly.net.SlotAddress

/** The app's JSPA parts on the engine stand-in linked to the JSPA stand-in (stubs/jspa/jspa.py,
 *  spawned with its rig), whose user types on its standard input. */
@OptIn(ExperimentalTestApi::class)
class JspaTest {
    private fun onJspa(content: @Composable (AppState) -> Unit, block: ComposeUiTest.(AppState, Int, (String) -> Unit) -> Unit) {
        val port = ServerSocket(0).use { it.localPort }
        val jspa = ProcessBuilder("python3", "stubs/jspa/jspa.py", "--port", "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val typed = jspa.outputStream.bufferedWriter()
        try {
            // Each test starts with the engine link connected and an audio link entry present.
            onStandIn(ready = { it.client.link.value.connected && it.client.audioLink.value != null }, content = content) { app ->
                block(app, port) { line -> typed.write(line + "\n"); typed.flush() }
            }
        } finally {
            jspa.destroy()
        }
    }

    /** Follows the JSPA stand-in at its typed address. */
    private fun ComposeUiTest.link(app: AppState, port: Int) {
        runOnUiThread { app.client.setAudioLink("127.0.0.1:$port") }
        // Being up is not enough: the parameter table arrives after the link, and later steps need
        // it.
        waitUntil(timeoutMillis = 10_000) { app.client.audioLink.value?.state == "up" && app.client.jspaParams.value.isNotEmpty() }
    }

    @Test
    fun aTypedAddressLinksWithTheRigsTempoAndTheChannelsFollowItsSamples() = onJspa({ app ->
        app.settingsPage = SettingsPage.AUDIO
        // Only the settings, opened on the Audio page, are composed.
        Settings(app, "", null)
    }) { app, port, _ ->
        onNode(hasSetTextAction()).performTextInput("127.0.0.1:$port")
        onNodeWithText("follow").performClick()
        waitUntil(timeoutMillis = 10_000) { app.client.audioLink.value?.state == "up" }
        onNodeWithText("JSPA at 127.0.0.1:$port, 124.0 bpm").assertExists()
        onNodeWithText("A follows 1").assertExists()
        onNodeWithText("Tide Pads").assertExists()
    }

    @Test
    fun aDialRowsRouteFollowsTheJspaSettingOnTheChainItLoadsOn() = onJspa({ app ->
        app.settingsPage = SettingsPage.JSPA_FX
        // The weighted, scrolling column lets performScrollTo reach rows far down the page.
        Column { Settings(app, "", null, Modifier.weight(1f).verticalScroll(rememberScrollState())) }
    }) { app, port, type ->
        fun filter() = app.client.jspaFx.value.first { it.id == "filter" }
        link(app, port)
        // The rig's first channel has its filter engaged, and channel A follows it.
        onNode(hasAnyAncestor(hasTestTag("jspa-fx-filter")) and hasText("off")).performClick()
        onNodeWithTag("jspa-layer-add-filter").performScrollTo().performClick()
        onNodeWithTag("jspa-layer-feedback").performScrollTo().performClick()
        // The filter is loaded on chain 0 only.
        waitUntil(timeoutMillis = 5_000) { filter().loaded == listOf(0) }
        // The address of the feedback module on chain 0, where the modulated value is read.
        val at = SlotAddress(0, app.client.rack.value.chain[0].indexOf("feedback"))
        // Adds a row routing the filter's resonance to feedback.amount, then switches its routing
        // and follow on.
        onNodeWithTag("jspa-add-filter-feedback.amount").performScrollTo().performClick()
        onNodeWithText("resonance").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { filter().rows.isNotEmpty() }
        onNodeWithTag("jspa-route-filter-0").performScrollTo().performClick()
        onNodeWithTag("jspa-follow-filter-0").performClick()
        waitUntil(timeoutMillis = 5_000) { filter().rows.singleOrNull()?.follow == 1.0 }
        // Two values in turn show that the modulated amount tracks each typed setting to within
        // 0.01.
        for (v in listOf(0.5, 0.8)) {
            type("set filter.resonance $v")
            waitUntil(timeoutMillis = 5_000) { app.client.telemetry.modulated(at, "feedback.amount")?.let { abs(it - v) < 0.01 } == true }
        }
    }

    @Test
    fun aJspaLaneLearnsTheNextSettingThatMovesAndClears() = onJspa({ BusPanel(it, full = true) }) { app, port, type ->
        fun lane() = app.client.audioLink.value?.jspaLanes?.get(0)
        val t = app.client.telemetry
        link(app, port)
        onNodeWithTag("jspa-lane-0").performClick()
        waitUntil(timeoutMillis = 5_000) { lane()?.learning == true }
        // While learning, the next setting that moves is learned: the lane takes its label and
        // leaves learning.
        type("set filter.resonance 0.9")
        waitUntil(timeoutMillis = 5_000) { lane() == JspaLane("Resonance", false) }
        onNodeWithText("Resonance").assertExists()
        // The jspaA lane then carries the learned setting's value, 0.9.
        waitUntil(timeoutMillis = 5_000) { t.lane(t.laneNames.indexOf("jspaA")) == 0.9 }
        // The clear button is the clickable "x".
        onNode(hasText("x") and hasClickAction()).performClick()
        // A cleared lane has an empty name and shows "learn" again.
        waitUntil(timeoutMillis = 5_000) { lane() == JspaLane("", false) }
        onNodeWithTag("jspa-lane-0").assert(hasText("learn"))
    }
}

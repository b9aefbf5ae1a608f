package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import kotlin.test.Test
import kotlin.test.assertTrue
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.SlotAddress

/**
 * The ComposeUiTest receiver and helpers such as waitUntil and performMouseInput need this opt-in.
 */
@OptIn(ExperimentalTestApi::class)
class StudioTest {
    /** [content] on a client joined to the engine stand-in (on the UI thread, as in the app), once
     *  the rack and the audio link are in. */
    private fun onEngine(content: @Composable (AppState) -> Unit, block: ComposeUiTest.(AppState) -> Unit) =
        onStandIn(ready = { it.client.rack.value.chainCount > 0 && it.client.audioLink.value != null }, content = content, block = block)

    /** The chip that loads the jspa effect [id], on its head row. */
    private fun ComposeUiTest.loads(id: String) =
        onNode(hasAnyAncestor(hasTestTag("jspa-fx-$id")) and (hasText("off") or hasText("loads")))

    @Test
    fun theStudioHoldsTheMasterChainAndTheJspaFxMap() = onEngine({ StudioColumn(it, Modifier.width(STUDIO_WIDTH).fillMaxHeight()) }) { app ->
        val master = app.client.rack.value.masterChain
        // Choosing the master's first slot and then the colour chip sends the change; the wait
        // confirms that the rack reports it back.
        onNodeWithTag("slot-$master-0").performClick()
        onNodeWithTag("effect-colour").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.effectAt(SlotAddress(master, 0)) == "colour" }
        // Every slot of the master is open for inserts.
        onNodeWithTag("slot-$master-${app.client.rack.value.slots - 1}").assertExists()
        // The scroll brings the chip into view before the click, which should turn the stutter
        // link on.
        loads("stutter").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.jspaFx.value.first { it.id == "stutter" }.on }
    }

    @Test
    fun anEchoOnTheMasterShowsWholeInTheStudioWithAndWithoutMore() = onEngine({ StudioColumn(it, Modifier.width(STUDIO_WIDTH).fillMaxHeight()) }) { app ->
        val at = SlotAddress(app.client.rack.value.masterChain, 0)
        // The slot is set on the UI thread, as the app does, rather than through a click.
        runOnUiThread { app.client.setSlot(at, "echo") }
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.effectAt(at) == "echo" }
        // The studio's bounds are read once. whole fails, naming the tag, when a control's right
        // edge passes the studio's right edge.
        val studio = onNodeWithTag("studio").getBoundsInRoot()
        fun whole(vararg tags: String) = tags.forEach { assertTrue(onNodeWithTag(it).getBoundsInRoot().right <= studio.right, it) }
        whole("mod-chip-echo.feedback", "fader-echo.level")
        // Opening "more" adds controls, and all four tags must still fit inside the studio.
        onNodeWithTag("more-${at.channel}-0").performClick()
        whole("mod-chip-echo.feedback", "fader-echo.level", "echo-blend-5", "echo-invert")
    }

    @Test
    fun theJspaFxPageLoadsAnEffectAndSetsItsStutterGateLayersAndRoutes() = onEngine({ app ->
        // As the drawer holds it: bounded, then scrolling.
        app.settingsPage = SettingsPage.JSPA_FX
        Column { Settings(app, "", null, Modifier.weight(1f).verticalScroll(rememberScrollState())) }
    }) { app ->
        fun filter() = app.client.jspaFx.value.first { it.id == "filter" }
        // No jspa is attached yet, so the page must say so before anything is loaded.
        onNodeWithText("No jspa attached", substring = true).assertIsDisplayed()
        loads("filter").performClick()
        waitUntil(timeoutMillis = 5_000) { filter().on }
        // jspa's parameter table, as an attached jspa sends it; the stand-in's own empty answer
        // came in before the filter's.
        runOnUiThread { app.client.onText("""{"event":"jspaParams","params":[{"key":"filter.cutoff","name":"Cutoff","module":"filter"}]}""") }
        onNodeWithTag("jspa-fx-stutter").performClick()
        onNodeWithText("A repeats its clip").performClick()
        // This choice turns off stutter following for channel 0.
        waitUntil(timeoutMillis = 5_000) { !app.client.follow.value[0].stutter }
        onNodeWithText("25%").performClick()
        // The 25% option sets stutterDark to 0.25 on every channel, not only the first.
        waitUntil(timeoutMillis = 5_000) { app.client.follow.value.all { it.stutterDark == 0.25 } }
        // A second click on the stutter row closes it again before the filter is opened.
        onNodeWithTag("jspa-fx-stutter").performClick()

        onNodeWithTag("jspa-fx-filter").performClick()
        // A mouse click at the centre of the below-gate control should give onBelowHz a value
        // above zero.
        onNodeWithTag("jspa-filter-below").performScrollTo().performMouseInput { click(center) }
        waitUntil(timeoutMillis = 5_000) { filter().onBelowHz > 0.0 }
        onNodeWithTag("jspa-layer-add-filter").performScrollTo().performClick()
        onNodeWithTag("jspa-layer-feedback").performScrollTo().performClick()
        // Adding the feedback layer must also add start values, so sets grows past one entry.
        waitUntil(timeoutMillis = 5_000) { "feedback" in filter().layers && filter().sets.size > 1 }
        // A dial row's bar sets its start; each dial takes routes from jspa's settings.
        onNodeWithTag("jspa-bar-filter-feedback.amount").performScrollTo().performMouseInput { click(percentOffset(0.9f, 0.5f)) }
        waitUntil(timeoutMillis = 5_000) { filter().sets.toMap()["feedback.amount"] != 0.0 }
        for (key in listOf("feedback.amount", "feedback.rotate")) {
            onNodeWithTag("jspa-add-filter-$key").performScrollTo().performClick()
            // "cutoff" is the only jspa parameter offered, from the table injected above.
            onNodeWithText("cutoff").performClick()
            waitUntil(timeoutMillis = 5_000) { filter().rows.any { it.key == key } }
        }
        // Rows must stay in the order they were added.
        waitUntil(timeoutMillis = 5_000) { filter().rows.map { it.key } == listOf("feedback.amount", "feedback.rotate") }
        onNodeWithTag("jspa-route-filter-1").performScrollTo().performClick()
        onNodeWithTag("jspa-follow-filter-1").performClick()
        // The second row's follow toggle should give it a non-zero follow factor.
        waitUntil(timeoutMillis = 5_000) { filter().rows[1].follow != 0.0 }
    }
}

/*
 * Checks the Settings pages, either against a connected engine through onEngine or with a client
 * that never connects through offline, whose state then comes only from text fed to onText. Each
 * helper sets the starting SettingsPage on the AppState before composing, and lets a test wrap
 * Settings in CompositionLocalProvider to hand in fakes for rooms, the account, the updater, audio
 * input, the clipboard or zoom. Tests click labelled nodes and then poll the client's flows or the
 * UiStore, since engine answers and saved values arrive asynchronously. The last tests call
 * shortPath and initialsOf directly with no UI.
 */
package uk.callevo.holly.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.AnnotatedString
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import uk.callevo.holly.app.AppState
import uk.callevo.holly.isMac
import uk.callevo.holly.app.UiStore
import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.net.FoundRoom
import uk.callevo.holly.shell.Account
import uk.callevo.holly.shell.AccountState
import uk.callevo.holly.shell.AppUpdater
import uk.callevo.holly.shell.AudioInputDevice
import uk.callevo.holly.shell.AudioInputOption
import uk.callevo.holly.shell.EngineLog
import uk.callevo.holly.shell.Pass
import uk.callevo.holly.shell.Releases

@OptIn(ExperimentalTestApi::class)
class SettingsTest {
    /** Settings on [page], the app's client joined to the engine stand-in. */
    private fun onEngine(
        page: SettingsPage,
        store: UiStore = UiStore.memory(),
        provide: @Composable (@Composable () -> Unit) -> Unit = { it() },
        block: ComposeUiTest.(AppState) -> Unit,
    ) {
        // Runs the client on Dispatchers.Default rather than the UI dispatcher, and is ready only
        // once the link is connected and an audioLink state has arrived, so the audio rows have
        // something to show.
        onStandIn(
            dispatcher = Dispatchers.Default,
            app = { AppState(it, store).apply { settingsPage = page } },
            ready = { it.client.link.value.connected && it.client.audioLink.value != null },
            content = { app -> provide { Settings(app, "started here", null) } },
            block = block,
        )
    }

    /** Settings on [page] with a client that never connects: its state comes only from [wire]. */
    private fun offline(page: SettingsPage, provide: @Composable (@Composable () -> Unit) -> Unit = { it() }, block: ComposeUiTest.(AppState) -> Unit) {
        // The scope belongs to this helper and is cancelled in finally, so the client's coroutines
        // stop even when block throws.
        val scope = CoroutineScope(SupervisorJob())
        try {
            // This client is never connected, so the tests drive it only through onText or the
            // app's own setters.
            val app = AppState(EngineClient(scope))
            app.settingsPage = page
            runComposeUiTest {
                setContent { provide { Settings(app, "", null) } }
                block(app)
            }
        } finally {
            scope.cancel()
        }
    }

    /**
     * Counts sign-outs; signing out empties the state, so the page then shows the signed-out view.
     */
    private class TestAccount(pass: Pass?) : Account {
        override val state = MutableStateFlow(AccountState(pass = pass))
        var signedOut = 0
        override fun signIn() {}
        override fun cancelSignIn() {}
        override fun signOut() { signedOut++; state.value = AccountState() }
    }

    /**
     * A signed-in pass shared by the sign-out test; its name gives the "JS" initials shown on the
     * root card.
     */
    private val pass = Pass("u-17", "Jo Ann Smith", "jo@example.org", "holly", emptySet(), "2026-03-01T10:00:00Z")

    @Test
    fun theAudioLinkChoiceReachesTheEngineAndIsRemembered() {
        val store = UiStore.memory()
        // One found room, handed to the page through LocalAudioRooms.
        val rooms = MutableStateFlow(listOf(FoundRoom("r1", "Stage left", "127.0.0.1", 9000)))
        onEngine(SettingsPage.AUDIO, store, { CompositionLocalProvider(LocalAudioRooms provides rooms) { it() } }) { app ->
            onNodeWithText("Whichever answers").performClick()
            waitUntil(timeoutMillis = 5_000) { app.client.audioLink.value?.mode == "auto" }
            assertEquals("auto", store.get("audio.endpoint"))
            // A heard room is followed at its engine port.
            onNodeWithText("JSPA: Stage left").performClick()
            // A heard room is joined at the address and port it was found with.
            waitUntil(timeoutMillis = 5_000) { app.client.audioLink.value?.endpoint == "127.0.0.1:9000" }
            // A typed address, trimmed; the engine calls it fixed and its row shows as chosen.
            onNode(hasSetTextAction()).performTextInput(" studio.local:9100 ")
            onNodeWithText("follow").performClick()
            waitUntil(timeoutMillis = 5_000) { app.client.audioLink.value?.endpoint == "studio.local:9100" }
            assertEquals("fixed", app.client.audioLink.value?.mode)
            assertEquals("studio.local:9100", store.get("audio.endpoint"))
            onNodeWithText("Off").performClick()
            waitUntil(timeoutMillis = 5_000) { app.client.audioLink.value?.mode == "off" }
        }
        // The next start offers the last typed address again, but never "off" or "auto".
        assertEquals("", AppState(EngineClient(CoroutineScope(SupervisorJob())), store).audioDraft)
        store.put("audio.endpoint", "studio.local:9100")
        assertEquals("studio.local:9100", AppState(EngineClient(CoroutineScope(SupervisorJob())), store).audioDraft)
    }

    @Test
    fun trimStepsByFiveAndResetsToZero() = onEngine(SettingsPage.AUDIO) { app ->
        fun trim() = app.client.audioLink.value?.trimMs
        // No reset chip while the trim is zero.
        onNodeWithText("0 ms").assertExists()
        // No node reads exactly "0", so the reset chip is absent while the trim is zero.
        assertTrue(onAllNodesWithText("0").fetchSemanticsNodes().isEmpty())
        onNodeWithText("+5").performClick()
        waitUntil(timeoutMillis = 5_000) { trim() == 5.0 }
        onNodeWithText("+5").performClick()
        waitUntil(timeoutMillis = 5_000) { trim() == 10.0 }
        onNodeWithText("10 ms").assertExists()
        onNodeWithText("-5").performClick()
        waitUntil(timeoutMillis = 5_000) { trim() == 5.0 }
        // The trim is stored as a Double's text, hence "5.0".
        assertEquals("5.0", app.store.get("audio.trimMs"))
        // The reset chip, shown once the trim is nonzero, puts it back to 0.
        onNodeWithText("0").performClick()
        waitUntil(timeoutMillis = 5_000) { trim() == 0.0 }
    }

    @Test
    fun paneQualityChangesOneOfRateAndWidthAndIsRecorded() = onEngine(SettingsPage.ROOT) { app ->
        onNodeWithText("Preview panes").performClick()
        // Picking a rate changes the fps only; the width stays at 640.
        onNodeWithText("15").performClick()
        waitForIdle()
        assertEquals(15, app.client.mirrorFps)
        assertEquals(640, app.client.mirrorWidth)
        onNodeWithText("480").performClick()
        waitForIdle()
        assertEquals(15, app.client.mirrorFps)
        assertEquals(480, app.client.mirrorWidth)
        // The rate row keeps the width as well.
        onNodeWithText("20").performClick()
        waitForIdle()
        assertEquals(20 to 480, app.client.mirrorFps to app.client.mirrorWidth)
        // Both choices are saved as text under panes.fps and panes.width.
        assertEquals("20" to "480", app.store.get("panes.fps") to app.store.get("panes.width"))
        onNodeWithText("20 fps, 480 px").assertExists()
    }

    @Test
    fun themeResetsOneCardOrEvery() = offline(SettingsPage.THEME) { app ->
        app.theme.set("bus", Color.Red)
        app.theme.set("echo", Color.Blue)
        waitForIdle()
        assertEquals(2, onAllNodesWithText("reset").fetchSemanticsNodes().size)
        // The first card's reset is the bus's (Panels come before Effects).
        onAllNodesWithText("reset")[0].performClick()
        waitForIdle()
        assertFalse(app.theme.changed("bus"))
        assertTrue(app.theme.changed("echo"))
        onNodeWithText("Reset every card").performClick()
        waitForIdle()
        // After resetting every card nothing is changed, and the reset-all button is hidden.
        assertFalse(app.theme.anyChanged)
        onNodeWithText("Reset every card").assertDoesNotExist()
    }

    @Test
    fun signingOutTakesTwoSteps() {
        val account = TestAccount(pass)
        offline(SettingsPage.PROFILE, { CompositionLocalProvider(LocalAccount provides account) { it() } }) { app ->
            onNodeWithText("Jo Ann Smith").assertExists()
            // The first click only asks for confirmation; nothing is signed out yet.
            onNodeWithText("Sign out").performClick()
            assertEquals(0, account.signedOut)
            onNodeWithText("Really sign out?").performClick()
            assertEquals(1, account.signedOut)
            // Once signed out, the page offers signing in.
            onNodeWithText("Sign in").assertExists()
            // The profile card at the root asks the same way.
            account.state.value = AccountState(pass = pass)
            app.settingsPage = SettingsPage.ROOT
            waitForIdle()
            onNodeWithText("JS").assertExists()
            onNodeWithText("Sign out").performClick()
            assertEquals(1, account.signedOut)
            onNodeWithText("Really sign out?").performClick()
            assertEquals(2, account.signedOut)
            // Tapping the card opens the profile page.
            onNodeWithText("Not signed in").performClick()
            waitForIdle()
            assertEquals(SettingsPage.PROFILE, app.settingsPage)
        }
    }

    @Test
    fun aBoundControlIsListedAndClearedOnTheMidiPage() = onEngine(SettingsPage.MIDI) { app ->
        onNodeWithText("No MIDI input device found.").assertExists()
        onNodeWithText("no bindings yet").assertExists()
        // A binding for slot 1 of channel 0, sent through the client.
        app.client.send("""{"event":"setMidiBinding","index":3,"key":"feedback.amount","at":{"channel":0,"slot":1},"kind":"cc","midiChannel":1,"number":20}""")
        waitUntil(timeoutMillis = 5_000) { app.client.midi.value.bindings.isNotEmpty() }
        // Channel A, the slot counted from one.
        onNodeWithText("A2  feedback.amount").assertExists()
        // The parameter's display name is shown beside its key.
        onNodeWithText("Amount").assertExists()
        onNodeWithText("x").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.midi.value.bindings.isEmpty() }
        onNodeWithText("no bindings yet").assertExists()
    }

    @Test
    fun anUpdateIsCheckedOnOpeningAndAppliedOnceUntilItReportsAProblem() {
        // The offer's size is 15 × 1024 × 1024 bytes, shown as "15 MB".
        val offer = Releases.State.Available(7, "0.7", "linux-x64", "ab12", 15L * 1024 * 1024)
        // The first apply returns a problem message and the second returns null for success;
        // removeFirst throws on a third call, so the final check also shows no third apply took
        // place.
        val answers = ArrayDeque(listOf<String?>("the download was cut short", null))
        var applied = 0
        val updater = object : AppUpdater {
            override val installed = 6
            override val asset = "linux-x64"
            override val canApply = true
            override suspend fun check() = offer
            override suspend fun apply(update: Releases.State.Available): String? { applied++; return answers.removeFirst() }
        }
        offline(SettingsPage.ABOUT, { CompositionLocalProvider(LocalAppUpdater provides updater) { it() } }) { app ->
            waitUntil(timeoutMillis = 5_000) { app.update == offer }
            onNodeWithText("0.7 is out").assertExists()
            onNodeWithText("15 MB; Holly quits, is replaced and starts again").assertExists()
            // A problem is shown and the row is offered again.
            onNodeWithText("Update to 0.7").performClick()
            waitUntil(timeoutMillis = 5_000) { applied == 1 }
            onNodeWithText("the download was cut short").assertExists()
            // Once applying went well the row stays busy, so it cannot start a second one.
            onNodeWithText("Update to 0.7").performClick()
            waitUntil(timeoutMillis = 5_000) { applied == 2 }
            // Once applying has gone well the row reads "Updating…" and a click on it must not
            // call apply again.
            onNodeWithText("Updating\u2026").performClick()
            waitForIdle()
            assertEquals(2, applied)
            onNodeWithText("the download was cut short").assertDoesNotExist()
        }
    }

    @Test
    fun theAboutPageCopiesItsDetails() {
        var copied: String? = null
        val clipboard = object : ClipboardManager {
            override fun getText(): AnnotatedString? = null
            override fun setText(annotatedString: AnnotatedString) { copied = annotatedString.text }
        }
        val log = object : EngineLog {
            override val lines = (1..50).map { "line $it" }
            override val ours = true
            override fun clear() {}
        }
        onStandIn(
            dispatcher = Dispatchers.Default,
            app = { AppState(it).apply { settingsPage = SettingsPage.ABOUT } },
            ready = { it.client.link.value.connected },
            content = { app ->
                CompositionLocalProvider(LocalClipboardManager provides clipboard) { Settings(app, "spawned from /repo", log) }
            },
        ) {
            onNodeWithText("Copy details for a bug report").performClick()
            onNodeWithText("copied").assertExists()
        }
        // The clipboard's text is read after the test body, split into lines for the checks below.
        val text = copied!!.lines()
        assertEquals("Holly", text[0])
        assertTrue("App: 0.6 (d1b4011)" in text)
        assertTrue("Started: spawned from /repo" in text)
        assertTrue("Last refusal: -" in text)
        // Only the log's last 40 lines.
        assertTrue("Engine log:" in text)
        assertFalse("line 10" in text)
        assertTrue("line 11" in text && "line 50" in text)
    }

    @Test
    fun theAudioSummarySaysWhatDrivesTheClock() {
        val heard = MutableStateFlow<String?>(null)
        val device = object : AudioInputDevice {
            override val listening = heard
            override val device = MutableStateFlow<String?>(null)
            override val inputs = MutableStateFlow<List<AudioInputOption>?>(null)
            override val problem = MutableStateFlow<String?>(null)
            override fun refreshInputs(unlock: Boolean) {}
            override fun listen(kind: String, device: String) {}
            override fun stop() {}
        }
        offline(SettingsPage.ROOT, { CompositionLocalProvider(LocalAudioInput provides device) { it() } }) { app ->
            fun wire(text: String) { app.client.onText(text); waitForIdle() }
            fun live(on: Boolean) = wire("""{"event":"telemetry","input":{"live":$on,"onsets":3}}""")
            fun says(summary: String) = onNodeWithText(summary).assertExists()
            // No link and nothing heard reads "off".
            says("off")
            wire("""{"event":"audioLink","mode":"auto","state":"searching"}""")
            says("looking for JSPA")
            heard.value = "input"
            says("input, silent")
            live(true)
            says("listening")
            heard.value = "tab"
            says("a tab")
            live(false)
            says("a tab, silent")
            // A link that is up, or stalled, wins over what is heard.
            wire("""{"event":"audioLink","mode":"auto","state":"stalled","engine":"JSPA","bpm":121.6}""")
            // The bpm is rounded for the summary: 121.6 reads 122.
            says("JSPA, 122 bpm")
            // Live input with nothing chosen here still reads as listening.
            heard.value = null
            wire("""{"event":"audioLink","mode":"off","state":"off"}""")
            live(true)
            says("listening")
        }
    }

    @Test
    fun zoomStepsResetsAndIsSavedFromTheKeysAndTheSettings() {
        val saved = mutableListOf<Float>()
        // A screen scale of 1.25 and a starting zoom of 1; every saved value is recorded in saved.
        val zoom = AppZoom(1.25f, "GDK_SCALE", 1f) { saved += it }
        // As the window hands its keys to the zoom.
        val window: @Composable (@Composable () -> Unit) -> Unit = { content ->
            CompositionLocalProvider(LocalAppZoom provides zoom) {
                // The window column is focusable so it can take key input and pass it to
                // zoom.onKey.
                Column(Modifier.onKeyEvent { zoom.onKey(it) }.focusable().testTag("window")) { content() }
            }
        }
        offline(SettingsPage.ROOT, window) {
            // The zoom keys use Cmd on macOS and Ctrl elsewhere.
            val mod = if (isMac) Key.MetaLeft else Key.CtrlLeft
            val win = onNodeWithTag("window")
            win.requestFocus()
            // Mod with = steps the zoom from 1 to 1.10.
            win.performKeyInput { withKeyDown(mod) { pressKey(Key.Equals) } }
            assertEquals(1.10f, zoom.zoom)
            // Unmodified keys pass through.
            win.performKeyInput { pressKey(Key.Minus) }
            assertEquals(1.10f, zoom.zoom)
            win.performKeyInput { withKeyDown(mod) { pressKey(Key.Zero) } }
            assertEquals(1f, zoom.zoom)
            // Only the two key changes have been saved at this point, in order.
            assertEquals(listOf(1.10f, 1f), saved)
            onNodeWithText("+").performClick()
            assertEquals(1.10f, zoom.zoom)
            // The factor holds the screen's own scale: 1.25 x 1.10 reads 1.4x; tapping it resets.
            onNodeWithText("1.4x").performClick()
            assertEquals(1f, zoom.zoom)
            onNodeWithText("\u2212").performClick()
            // The minus button steps below 1, and a click on the shown percent label resets it to
            // 1.
            onNodeWithText("90%").performClick()
            assertEquals(1f, zoom.zoom)
        }
    }

    @Test
    fun shortPathKeepsTheLastTwoPartsOfALongPath() {
        assertEquals("/data/clips", shortPath("/data/clips"))
        // The trailing slash is dropped, and only the last two parts follow the ellipsis.
        assertEquals("…/recordings/clips", shortPath("/data/projects/sessions/recordings/clips/"))
        // Nothing to drop from two long parts.
        val two = "/" + "a".repeat(20) + "/" + "b".repeat(20)
        // A path of only two parts is returned unchanged, however long they are.
        assertEquals(two, shortPath(two))
    }

    @Test
    fun initialsComeFromTheFirstAndLastWordsOrTheFirstTwoLetters() {
        // A hyphenated first word counts as one word, so the initials come from the first and last
        // words.
        assertEquals("JS", initialsOf("jo-ann smith"))
        // A single word gives its first two letters.
        assertEquals("HO", initialsOf("holly"))
        // For an email, the part before @ is split at the dot.
        assertEquals("JB", initialsOf("jo.bloggs@example.org"))
        // With nothing usable before the @, the result is "?".
        assertEquals("?", initialsOf(" @example.org"))
    }
}

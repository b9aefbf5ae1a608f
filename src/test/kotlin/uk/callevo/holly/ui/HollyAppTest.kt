package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.NarrowTab

// The key events are made with their characters, as a keyboard gives them (the test's own key
// injection sends none); that factory is marked internal.
@OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
class HollyAppTest {
    /** The main window on a client joined to the engine stand-in, whose media root holds ten
     *  clips in two collections; [content] is composed once the rack and the clips are in. */
    private fun onEngine(content: @Composable (AppState) -> Unit = { HollyApp(it) }, block: ComposeUiTest.(AppState) -> Unit) {
        // The root holds ten 8×8 PNGs, clip0 to clip4 in folder a and clip5 to clip9 in folder b;
        // onStandIn deletes both temporary directories afterwards.
        val media = Files.createTempDirectory("holly-media").toFile()
        for (i in 0 until 10) {
            val f = File(media, "${if (i < 5) "a" else "b"}/clip$i.png").also { it.parentFile.mkdirs() }
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f)
        }
        onStandIn(
            media, Files.createTempDirectory("holly-presets").toFile(),
            ready = { it.client.rack.value.channels >= 2 && it.client.clips.value.clips.size == 10 },
            content = content, block = block,
        )
    }

    /** A key tapped as the window gets it: down then up, with its character. */
    private fun ComposeUiTest.press(key: Key, char: Char) {
        // The events go to the root, so they reach the window-level key handling rather than a
        // focused node.
        onRoot().performKeyPress(KeyEvent(key, KeyEventType.KeyDown, char.code))
        onRoot().performKeyPress(KeyEvent(key, KeyEventType.KeyUp, char.code))
    }

    @Test
    fun keysFireClipsOfTheShownListPickTheChannelAndPlay() = onEngine { app ->
        val shown = runOnUiThread { app.shownClips() }
        // Key 2 fires the second shown clip, shown[1], on the selected channel, 0.
        press(Key.Two, '2')
        waitUntil(timeoutMillis = 5_000) { app.client.sources.value.getOrNull(0)?.path == shown[1].path }
        press(Key.B, 'b')
        // Picking the channel is local to the app, so it is asserted without waiting.
        assertEquals(1, app.clipChannel)
        press(Key.Zero, '0')
        // Key 0 fires the tenth shown clip, shown[9], now on channel 1; the wait needs both the
        // path and the playing flag.
        waitUntil(timeoutMillis = 5_000) { app.client.sources.value.getOrNull(1)?.let { it.path == shown[9].path && it.playing } == true }
        // Space toggles the selected channel's transport: it was playing, so it pauses.
        press(Key.Spacebar, ' ')
        waitUntil(timeoutMillis = 5_000) { app.client.sources.value[1].playing.not() }
        press(Key.A, 'a')
        assertEquals(0, app.clipChannel)
    }

    @Test
    fun spaceAfterAClickedTilePlaysTheSelectedChannelInsteadOfFiringTheTile() = onEngine { app ->
        val shown = runOnUiThread { app.shownClips() }
        // The click fires the tile on channel 0; the space press that follows must toggle the
        // transport rather than fire the tile again, which would leave it playing.
        onNodeWithText(shown[0].name).performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.sources.value.getOrNull(0)?.let { it.path == shown[0].path && it.playing } == true }
        press(Key.Spacebar, ' ')
        waitUntil(timeoutMillis = 5_000) { !app.client.sources.value[0].playing }
    }

    @Test
    fun escapeClosesTheSettingsDrawerFromAPage() = onEngine { app ->
        onNodeWithText("settings").performClick()
        onNodeWithText("Audio").performClick()
        waitUntil(timeoutMillis = 5_000) { app.settingsPage == SettingsPage.AUDIO }
        // Waiting for idle lets the Audio page compose before the key arrives.
        waitForIdle()
        // The character is the escape control code, as a keyboard sends it.
        press(Key.Escape, '\u001b')
        // Escape closes the whole drawer, not just the page.
        assertEquals(false, app.settingsOpen)
    }

    @Test
    fun theHeaderChipsRunTheRigAndToggleThePanels() = onEngine { app ->
        onNodeWithText("ON").performClick()
        waitUntil(timeoutMillis = 5_000) { !app.client.rack.value.running }
        onNodeWithText("OFF").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.running }
        onNodeWithText("PROJECTOR").performClick()
        waitUntil(timeoutMillis = 5_000) { app.client.rack.value.output }
        onNodeWithTag("show-bus").performClick()
        // The bus starts shown, so one click hides it.
        assertEquals(false, app.showBus)
        onNodeWithTag("show-studio").performClick()
        onNodeWithTag("studio").assertExists()
        onNodeWithText("settings").performClick()
        assertTrue(app.settingsOpen)
    }

    @Test
    fun theNarrowTabsAndThePairedViewsPickWhatIsShown() {
        // Keeping the size in state lets the test resize the window mid-run and have it recompose.
        var size by mutableStateOf(500.dp to 700.dp)
        // requiredSize forces the app to this size whatever the test window measures.
        onEngine({ app -> Box(Modifier.requiredSize(size.first, size.second)) { HollyApp(app) } }) { app ->
            // Portrait and narrow: a tab bar picks the page.
            onNodeWithTag("tab-mix").performClick()
            assertEquals(NarrowTab.MIX, app.narrowTab)
            onNodeWithTag("tab-b").performClick()
            assertEquals(NarrowTab.B, app.narrowTab)
            // Wide and tall enough for the paired views: choosing on the left the channel the
            // right shows swaps the two.
            size = 900.dp to 700.dp
            onNodeWithTag("view-0-1").performClick()
            assertEquals(1 to 0, app.views)
        }
    }

    @Test
    fun aPaneShowsTheEnginesMirrorFrames() {
        var shown by mutableStateOf(true)
        // The pane is composed only while shown is true, so clearing it removes the pane.
        onEngine({ app -> if (shown) Pane(app.client, 0, "master", 0, Modifier.width(320.dp), null) }) { app ->
            val mirror = app.client.mirror(0)
            waitUntil(timeoutMillis = 5_000) { mirror.image != null }
            // Leaving the window switches the stream off: the frames stop.
            shown = false
            waitForIdle()
            // The first sleep lets the stream stop; the frame count must then stay unchanged over
            // the next half second.
            Thread.sleep(500)
            val frames = mirror.frames
            Thread.sleep(500)
            assertEquals(frames, mirror.frames)
        }
    }
}

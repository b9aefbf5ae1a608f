/*
 * Draws a fixed run of app screenshots against a private engine. It starts the engine, connects
 * one client and keeps a single AppState that every shot's arrange step mutates in list order.
 * Each selected shot is then composed off-screen and saved as a PNG. Some shots also stage
 * feed-source messages in the wrapping transport and request a snapshot, so the client sees feed
 * states the engine itself has not produced. The engine is stopped whether drawing succeeds or
 * throws, and the exit code tells the caller whether every shot got through.
 */
package uk.callevo.holly.shots

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.LibraryTab
import uk.callevo.holly.app.ModMenuAt
import uk.callevo.holly.app.NarrowTab
import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.net.defaultEngineTransport
import uk.callevo.holly.net.SlotAddress
import uk.callevo.holly.shell.AccountState
import uk.callevo.holly.shell.EngineProcess
import uk.callevo.holly.shell.Pass
import uk.callevo.holly.shell.SignIn
import uk.callevo.holly.shell.repoRootOrNull
import uk.callevo.holly.ui.HollyApp
import uk.callevo.holly.ui.SettingsPage
import uk.callevo.holly.ui.SignInGate
import uk.callevo.holly.ui.LocalAccount
import uk.callevo.holly.ui.sourceId

private const val SHOT_PORT = 9896  // the shots spawn an engine of their own on this port

// Fixture accounts: signed in, signed out, and waiting on a device sign-in code
private val SignedIn = FixtureAccount(
    AccountState(
        Pass("019d7321-7b00-7b5b-874b-2b61a37c5585", "A Player", "player@example.com", "holly", emptySet(), "2026-10-09T12:00:00.000Z"),
    ),
)
private val SignedOut = FixtureAccount(AccountState())
private val Waiting = FixtureAccount(
    AccountState(signingIn = SignIn("ABCD-EFGH", "https://auth.app.example/cli-auth?code=ABCD-EFGH")),
)

// Wraps the real transport so a shot can stage engine messages for the client
private val staged = StagedTransport(defaultEngineTransport())

// Every shot's arrange runs in order, drawn or not, so state carries over from one shot to the next
private val SHOTS = listOf(
    Shot("app", 1500, 900) { },
    Shot("narrow", 420, 1500) { },
    Shot("rack", 1500, 900) {
        // Slot (0,0) gets the feedback effect and (0,1) the colour effect here, and nothing clears
        // them, so the shots below keep addressing these keys.
        it.client.setSlot(SlotAddress(0, 0), "feedback")
        it.client.setSlot(SlotAddress(0, 1), "colour")
        it.client.setParam(SlotAddress(0, 0), "feedback.rotate", 0.35)
    },
    Shot("rack-mod", 1500, 950) {
        it.client.setModCell(SlotAddress(0, 0), "feedback.rotate", 0.4, "lfo0")
        it.client.setModCell(SlotAddress(0, 0), "feedback.anchorX", 0.3, "beatPhase")
        it.client.setModCell(SlotAddress(0, 0), "feedback.zoom", -0.5, null, "beat")
    },
    Shot("rack-colour", 1500, 900) {
        it.modMenu = ModMenuAt(SlotAddress(0, 0), listOf("feedback.rotate"))
    },
    Shot("presets", 1500, 900) {
        // Closes the mod menu that rack-colour opened. Without this it would still be open in this
        // shot, because the state carries over.
        it.modMenu = null
        it.presetsOpen = setOf(SlotAddress(0, 0), SlotAddress(0, 1))
    },
    Shot("rack-moved", 1500, 900) {
        // From here on, shots use feedback keys on slot (0,1) and colour keys on (0,0), as in
        // rack-midi and rack-mod-focus. Those shots therefore rely on this move having run before
        // them.
        it.client.moveSlot(SlotAddress(0, 0), 1)
        it.modMenu = null
        it.presetsOpen = emptySet()
        it.looksOpen = 0
    },
    Shot("rack-look", 1500, 900) {
        it.client.loadChain("kaleido-spiral", 1)
        it.inspectLooks(1)
    },
    // a CC bound on one key, MIDI learn armed on another
    Shot("rack-midi", 1500, 950) {
        it.looksOpen = null
        // Written as a raw event message. It binds CC 21 on MIDI channel 0 to feedback.rotate in
        // channel 0, slot 1.
        it.client.send("{\"event\":\"setMidiBinding\",\"index\":0,\"key\":\"feedback.rotate\",\"at\":{\"channel\":0,\"slot\":1},\"kind\":\"cc\",\"midiChannel\":0,\"number\":21}")
        it.client.midiLearn(SlotAddress(0, 1), "feedback.zoom")
        it.modMenu = ModMenuAt(SlotAddress(0, 1), listOf("feedback.zoom"))
    },
    Shot("rack-text", 1500, 950) {
        // Disarms the MIDI learn left armed by rack-midi, so it doesn't show in this or later
        // shots.
        it.client.midiDisarm()
        it.modMenu = null
        it.client.setSlot(SlotAddress(2, 0), "text")
        it.textCues = mapOf(SlotAddress(2, 0) to "HOLLY\nTWO\nTHREE")
        it.client.setText(SlotAddress(2, 0), "HOLLY")
        it.client.setParam(SlotAddress(2, 0), "text.y", 0.2)
        it.client.setParam(SlotAddress(2, 0), "text.opacity", 1.0)
    },
    // plays the first clip of the library, if there is one
    Shot("clips", 1500, 950) {
        it.looksOpen = null
        // With an empty clip library this shot is still drawn, just with nothing loaded or
        // playing.
        val clip = it.client.clips.value.clips.firstOrNull()
        if (clip != null) {
            it.client.loadClip(0, clip.path)
            it.client.play(0)
        }
    },
    Shot("scenes", 1500, 900) { it.libraryTab = LibraryTab.SCENES },
    Shot("narrow", 520, 1000) {
        it.libraryTab = LibraryTab.CLIPS
        it.narrowTab = NarrowTab.A
    },
    Shot("narrow-mix", 520, 1000) { it.narrowTab = NarrowTab.MIX },
    Shot("paired", 950, 1000) {
        it.libraryTab = LibraryTab.CLIPS
        it.client.setSlot(SlotAddress(1, 0), "colour")
    },
    Shot("paired-master", 950, 1000) { it.view(1, it.client.rack.value.masterChain) },
    Shot("paired-short", 950, 560) { it.view(1, 1) },

    Shot("settings", 1500, 900, account = SignedIn) { it.settingsOpen = true },
    Shot("settings-signed-out", 1500, 900, account = SignedOut) { },
    Shot("settings-audio", 1500, 900, account = SignedIn) {
        it.settingsOpen = true
        it.settingsPage = SettingsPage.AUDIO
    },
    Shot("settings-midi", 1500, 900, account = SignedIn) { it.settingsPage = SettingsPage.MIDI },
    Shot("settings-about", 1500, 900, account = SignedIn) { it.settingsPage = SettingsPage.ABOUT },
    Shot("rack-mod-routes", 1500, 900, account = SignedIn) {
        it.settingsOpen = false
        it.client.setModCell(SlotAddress(0, 1), "feedback.zoom", 0.4, "level")
        it.client.setModCell(SlotAddress(0, 1), "feedback.zoom", 0.3, null, null, null, null, null, "delay.spiral", true)
        it.modMenu = ModMenuAt(SlotAddress(0, 1), listOf("feedback.zoom"))
    },
    // two sources on one key, with the focus on the bass one
    Shot("rack-mod-focus", 1500, 900, account = SignedIn) {
        val at = ModMenuAt(SlotAddress(0, 0), listOf("colour.contrast"))
        it.modMenu = at
        it.client.setModCell(SlotAddress(0, 0), "colour.contrast", 0.25, "level")
        it.client.setModCell(SlotAddress(0, 0), "colour.contrast", 0.8, "bass")
        it.modFocus[at] = sourceId("add", "bass", null)
    },
    Shot("studio", 1500, 900, account = SignedIn) {
        it.modMenu = null
        it.settingsOpen = false
        it.showStudio = true
    },
    Shot("echo", 2400, 900, account = SignedIn) {
        it.modMenu = null
        it.settingsOpen = false
        it.showStudio = false
        val at = SlotAddress(0, 2)
        it.client.setSlot(at, "echo")
        it.client.setParam(at, "echo.feedback", 0.85)
        it.client.setParam(at, "echo.time", 0.25)
        it.client.setParam(at, "echo.zoom", 0.8)
        it.client.setParam(at, "echo.offsetX", 0.12)
        it.client.setParam(at, "echo.blend", 1.0)
        it.client.setParam(at, "echo.rotate", 0.0)
        it.client.setParam(at, "echo.zoom", 1.0)
        it.client.setParam(at, "echo.offsetX", 0.18)
        it.client.setParam(at, "echo.pingPong", 2.0)
        it.client.setParam(at, "echo.boundMode", 2.0)
        it.client.setParam(at, "echo.hueShift", 30.0)
        it.colourMore = setOf(at)
    },
    Shot("settings-jspa-fx", 1500, 900, account = SignedIn) {
        it.modMenu = null
        it.settingsOpen = true
        it.settingsPage = SettingsPage.JSPA_FX
        it.showStudio = false
    },
    Shot("sign-in", 1500, 900, gate = true) { },
    Shot("sign-in-waiting", 1500, 900, account = Waiting, gate = true) { },
    Shot("colour-more", 1500, 900) {
        it.settingsOpen = false
        it.settingsPage = SettingsPage.ROOT
        it.colourMore = setOf(SlotAddress(0, 0))
    },
    Shot("rack-stepped", 1500, 900) {
        it.settingsOpen = false
        it.client.setSlot(SlotAddress(1, 0), "mirror")
    },
    Shot("bus", 1500, 900) {
        it.busOpen = true
        it.client.setLfo(0, null, 4.0)
        it.client.setRandom("beat")
        it.client.setModCell(SlotAddress(0, 1), "feedback.offsetX", 0.25, "random", "beat", "sampleHold")
        it.client.setModCell(SlotAddress(0, 1), "feedback.offsetY", 0.25, "random", "beat", "sampleHold")
    },
    Shot("panels", 1500, 900) {
        it.busOpen = false
        it.client.setSlot(SlotAddress(1, 0), "rgbshift")
        it.client.setSlot(SlotAddress(1, 1), "threshold")
        it.client.setSlot(SlotAddress(1, 2), "displace")
        it.client.setParam(SlotAddress(1, 2), "displace.amount", 0.15)
        it.client.setParam(SlotAddress(1, 2), "displace.scale", 3.0)
        it.client.setParam(SlotAddress(1, 0), "rgbshift.amount", 0.06)
        it.client.setParam(SlotAddress(1, 0), "rgbshift.angle", 60.0)
        it.client.setParam(SlotAddress(1, 1), "threshold.colourBR", 1.0)
        it.client.setParam(SlotAddress(1, 1), "threshold.colourBG", 0.1)
        it.client.setParam(SlotAddress(1, 1), "threshold.colourBB", 0.8)
    },
    Shot("maps", 1500, 900) {
        it.client.setSlot(SlotAddress(1, 0), "gradient")
        it.client.setSlot(SlotAddress(1, 1), "lut")
        it.client.setSlot(SlotAddress(1, 2), "off")
        it.client.setLut(SlotAddress(1, 1), "teal-orange.cube")
        it.presetsOpen = emptySet()
    },
    Shot("cards", 1700, 1250) {
        it.client.setSlot(SlotAddress(2, 0), "transform")
        it.client.setSlot(SlotAddress(2, 1), "shake")
        it.client.setSlot(SlotAddress(2, 2), "scope")
    },

    // live feed sources on channels 0 and 1, in working and failing states
    Shot("live", 1500, 900) {
        it.clipChannel = 0
        it.client.setFollow(0, 1)
        // Channel 0 gets state "live" and is ready, while channel 1 gets "refused" and is not
        // ready.
        showLive(it, "live", "refused")
    },
    Shot("live-lost", 1500, 900) { showLive(it, "stalled", "lost") },
)

// One feed-source event as JSON; the source counts as ready unless it is still connecting or was refused
private fun liveFrame(channel: Int, state: String, jspaChannel: Int?): String {
    // For example, "connecting" and "refused" give ready false. "live", "stalled" and "lost" give
    // true.
    val ready = state != "connecting" && state != "refused"
    // The trailing comma lets the field sit directly before "width". When the channel is null, the
    // field is left out entirely.
    val follow = if (jspaChannel != null) "\"jspaChannel\":$jspaChannel," else ""
    return "{\"event\":\"source\",\"at\":{\"channel\":$channel},\"kind\":\"feed\",\"live\":true,\"state\":\"$state\",\"loaded\":true,\"ready\":$ready,\"action\":\"feed\",\"endpoint\":\"auto\",\"panel\":\"grains\",${follow}\"width\":640,\"height\":360,\"displayAspect\":1.7777777777777777,\"fit\":\"fit\",\"fits\":[\"fit\",\"fill\",\"stretch\"]}"
}

// Stages feed frames for channels 0 and 1, then asks for a snapshot so the client receives them
private fun showLive(app: AppState, state0: String, state1: String) {
    // Channel 0's frame names channel 1 as its jspaChannel, and channel 1's frame names none. The
    // second argument is the list of frames staged for the client.
    staged.stage(listOf("feed"), listOf(liveFrame(0, state0, jspaChannel = 1), liveFrame(1, state1, jspaChannel = null)), setOf(0, 1))
    app.client.send("{\"event\":\"snapshot\"}")
}

// Renders every shot (or only those named in args) to build/shots as PNGs
fun main(args: Array<String>): Unit = runBlocking(Dispatchers.Main) {
    // With no arguments every shot is drawn. Names that match no shot just draw nothing.
    val wanted = args.toSet()
    // The output folder is relative to the working directory and is created if it is missing.
    val out = File("build/shots").apply { mkdirs() }

    val engine = EngineProcess(repoRootOrNull(), port = SHOT_PORT)
    // If starting the engine throws, the run prints the message and exits with 1 before any client
    // or scene exists.
    val origin = runCatching { engine.ensureRunning() }.getOrElse {
        println("shots: ${it.message}")
        exitProcess(1)
    }
    // Only draw on an engine this run started itself
    if (origin != EngineProcess.Origin.SPAWNED) {
        println("shots: something else holds $SHOT_PORT; refusing to draw on an engine this run did not start")
        exitProcess(1)
    }

    // SupervisorJob keeps a failing child of this scope from cancelling the scope. The client's
    // run loop is launched on it, on the same Main dispatcher that runBlocking uses.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val client = EngineClient(scope, "127.0.0.1", SHOT_PORT, staged)
    // The client is launched first so it can connect while the loop below polls its link state.
    scope.launch { client.run() }

    val app = AppState(client)

    // Wait up to ten seconds for the connection
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 50 ms, so this is about 200 checks before the deadline passes.
    while (!client.link.value.connected && System.currentTimeMillis() < deadline) delay(50)
    if (!client.link.value.connected) {
        println("shots: the engine never answered")
        // The engine is stopped here by hand, because exitProcess skips the try and finally blocks
        // further down.
        engine.stop()
        exitProcess(1)
    }

    // Stays 0 unless an arrange or render throws. Any such throw stops the remaining shots, and
    // the finally block still stops the engine.
    var exit = 0
    try { for (s in SHOTS) {
        // Arrange runs before the name filter, so a filtered-out shot still changes the state that
        // later shots draw from.
        s.arrange(app)
        if (wanted.isNotEmpty() && s.name !in wanted) continue
        // twice the size at density 2
        val scene = androidx.compose.ui.ImageComposeScene(
            width = s.width * 2,
            height = s.height * 2,
            density = Density(2f),
        ) {
            CompositionLocalProvider(LocalAccount provides s.account) {
                // Only gate shots read the account directly. Non-gate shots see it only through
                // LocalAccount.
                if (s.gate) SignInGate(s.account ?: SignedOut) else HollyApp(app)
            }
        }
        // The image from the last render is the one kept. The earlier frames only let the scene
        // and the engine messages settle.
        try {
            // advance the clock 90ms a frame for twelve frames before keeping the image
            var image = scene.render()
            // Frames 1 to 12 are timed at 90 ms steps of scene time. The real delay before each
            // one yields the Main dispatcher so the client coroutine can run.
            for (frame in 1..12) {
                delay(90)
                // render takes nanoseconds, so frame 12 is drawn at 12 × 90_000_000 ns = 1.08 s of
                // scene time. The real delay gives engine messages time to reach the client
                // between frames.
                image = scene.render(frame * 90_000_000L)
            }
            val png = File(out, "${s.name}.png")
            // Files are named after the shot, so two shots with the same name write the same path
            // and the later one replaces the earlier.
            png.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
            println("shots: ${png.path}")
        } finally {
            // Closing in finally frees the scene even when render or the file write throws.
            scene.close()
        }
    } } catch (err: Throwable) {
        err.printStackTrace()
        exit = 1
    } finally {
        // Runs after both success and failure, so the engine this run started never outlives the
        // run.
        engine.stop()
    }
    // Exits 0 only if every arranged and selected shot went through without an exception.
    exitProcess(exit)
}

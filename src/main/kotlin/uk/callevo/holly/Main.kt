package uk.callevo.holly

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import java.awt.AWTEvent
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.awt.MouseInfo
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.Window as AwtWindow
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.io.File
import java.lang.management.ManagementFactory
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.audioFlagFor
import uk.callevo.holly.app.startWithRandomClips
import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.net.MIRROR_MASTER_STREAM
import uk.callevo.holly.shell.DesktopAccount
import uk.callevo.holly.shell.DesktopUpdater
import uk.callevo.holly.shell.DisplayScale
import uk.callevo.holly.shell.EngineProcess
import uk.callevo.holly.shell.FileUiStore
import uk.callevo.holly.shell.RoomListener
import uk.callevo.holly.shell.repoRootOrNull
import uk.callevo.holly.shell.userPresetDir
import uk.callevo.holly.ui.AppZoom
import uk.callevo.holly.ui.HollyApp
import uk.callevo.holly.ui.LocalAccount
import uk.callevo.holly.ui.LocalAppUpdater
import uk.callevo.holly.ui.LocalAppZoom
import uk.callevo.holly.ui.LocalAudioRooms
import uk.callevo.holly.ui.LocalClipsFolder
import uk.callevo.holly.ui.LocalTitleBarInset
import uk.callevo.holly.ui.LocalWindowDrag
import uk.callevo.holly.ui.SignInGate
import uk.callevo.holly.ui.TitleBarInset

/** Whether this runs on macOS. */
internal val isMac: Boolean =
    System.getProperty("os.name").orEmpty().lowercase().contains("mac")

fun main()  {
    if (isMac) {
        System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
    }

    val (host, port) = joinTarget(System.getProperty("holly.join")
        ?: System.getenv("HOLLY_JOIN"))

    // Initialise the AWT toolkit and the taskbar up front on macOS.
    if (isMac) runCatching {
        // runCatching keeps an unsupported taskbar from aborting startup.
        Toolkit.getDefaultToolkit()
        Taskbar.getTaskbar()
    }

    val store = FileUiStore()
    // With SupervisorJob, one failing child does not cancel its siblings; the handler logs the
    // failure instead.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + MainExceptionHandler())

    // Renew the saved pass before anything connects.
    val account = DesktopAccount(scope).also { it.renew() }
    // A release build does not start its engine until the operator has signed in.
    val bundled = System.getProperty("holly.repo") == null && repoRootOrNull() == null
    val rooms = RoomListener(scope)
    val playing = mutableStateOf(
        if (!bundled || account.state.value.pass != null) startInstrument(store, scope, host, port, rooms)
        else null.also { println("holly: not signed in - no engine started") })

    // playing is read at quit time, so an engine started later by sign-in is still stopped.
    installQuitHandler { playing.value?.engine?.stop() }
    // Mouse buttons 4 and 5 become Shift+wheel so the rows scroll sideways (not on macOS).
    if (!isMac) installSidewaysWheel()
    val clipsFolder = DesktopClipsFolder(store, scope, playing, port)
    val updater = if (bundled) DesktopUpdater() else null
    val scale = DisplayScale.detect()
    scale.from?.let { println("holly: display scale x${scale.factor} from $it") }
    val zoom = AppZoom(scale.factor, scale.from, store.get("view.zoom")?.toFloatOrNull() ?: 1f) {
        store.put("view.zoom", it.toString())
    }
    application {
        // A fresh sign-in starts the instrument.
        val signedIn = account.state.collectAsState().value.pass != null
        LaunchedEffect(signedIn) {
            // The null check keeps a repeated sign-in from starting a second instrument. Signing
            // out does not stop one that is already running.
            startPlaying(signedIn, playing, store, scope, host, port, rooms)
        }

        // Restore the last window size, clamped to sane bounds, and keep it saved.
        val sw = store.get("window.width")?.toFloatOrNull()?.coerceIn(700f, 6000f) ?: 1500f
        val sh = store.get("window.height")?.toFloatOrNull()?.coerceIn(500f, 4000f) ?: 950f
        val windowState = rememberWindowState(size =  DpSize(sw.dp, sh.dp))
        LaunchedEffect(windowState) { watchWindowSize(windowState, store) }
        // Keyed on playing and the application scope so the same lambda serves both the close
        // request and the updater.
        val onQuit = remember(playing, this) {
            {
                playing.value?.engine?.stop()
                exitApplication()
            }
        }
        updater?.quit = onQuit

        Window(
            onCloseRequest = onQuit,
            state = windowState,
            title = "Holly",
            onKeyEvent = remember(zoom) { { event: KeyEvent -> zoom.onKey(event) } },
        ) {
            val window = this.window
            LaunchedEffect(window) { configureMacWindow(this@Window) }

            val inset = if (isMac) TitleBarInset(72.dp, 28.dp) else TitleBarInset()
            // A double-click on the titlebar strip toggles maximize and restore.
            val dragModifier = remember(window) {
                Modifier.dragsWindow(window) {
                    windowState.placement =
                        if (windowState.placement == WindowPlacement.Maximized) WindowPlacement.Floating
                        else WindowPlacement.Maximized
                }
            }
            // The instrument, or null until signed in.
            val inst = playing.value
            CompositionLocalProvider(
                LocalTitleBarInset provides inset,
                LocalWindowDrag provides if (isMac) dragModifier else Modifier,
                LocalAccount provides account,
                LocalClipsFolder provides
                    clipsFolder.takeIf { host == "127.0.0.1" || host == "localhost" },
                LocalAppUpdater provides updater,
                LocalAudioRooms provides rooms.rooms,
                LocalAppZoom provides zoom,
                // Scale the density by the app zoom.
                LocalDensity provides
                    Density(LocalDensity.current.density * zoom.factor, LocalDensity.current.fontScale),
            ) {
                // Without an instrument, the sign-in gate.
                if (inst == null) SignInGate(account)
                else HollyApp(inst.app, inst.engineStatus, inst.engine?.log)
            }
        }
    }
}

/** What a successful start leaves behind: the engine (null when we joined an external one),
 *  how the engine start went, and the app state. */
internal class Instrument(
    val engine: EngineProcess?,
    val engineStatus: String,
    val app: AppState,
)

internal fun startInstrument(
    store: FileUiStore, scope: CoroutineScope, host: String, port: Int, rooms: RoomListener,
): Instrument {
    val isLocal = host == "127.0.0.1" || host == "localhost"
    /**
     * Only a local host gets an engine from this app; for any other host the engine stays null.
     */
    val engine = if (isLocal) newEngine(store, port) else null

    // Bring the engine up before the panes, and say how that went.
    val engineStatus = engineStatusOf(engine, host, port)
    println("holly: $engineStatus")

    // Pane mirror rate and width: system property first, then the saved setting.
    val fps = System.getProperty("holly.mirror.fps")?.toIntOrNull()
        ?: store.get("panes.fps")?.toIntOrNull() ?: 30
    val width = System.getProperty("holly.mirror.width")?.toIntOrNull()
        ?: store.get("panes.width")?.toIntOrNull() ?: 640
    // Wire to the engine's live-view connection.
    val client = EngineClient(scope, host, port, mirrorFps = fps, mirrorWidth = width)
    /**
     * These three loops share the supervisor scope, so one failing leaves the others running.
     */
    scope.launch { runClient(client) }
    scope.launch { startRandomClips(client) }
    scope.launch { rooms.follow(client) }
    val app = AppState(client, store)
    // Optional diagnostic after the given number of seconds.
    System.getProperty("holly.probe.seconds")?.toLongOrNull()?.let { seconds ->
        scope.launch { printProbe(seconds, client, engineStatus) }
    }
    return Instrument(engine, engineStatus, app)
}

/** A new engine process, wired to the store. */
internal fun newEngine(store: FileUiStore, port: Int): EngineProcess {
    val repo = repoRootOrNull()
    return EngineProcess(
        repoRoot = repo,
        port = port,
        mediaRoot = clipsFolderOf(store).path,  // the clips folder
        presetDir = userPresetDir(repo ?: appResources())?.path,
        // -Dholly.audio overrides the saved endpoint.
        audio = System.getProperty("holly.audio")
            ?: audioFlagFor(store.get("audio.endpoint")),
        audioTrimMs = store.get("audio.trimMs")?.toDoubleOrNull(),
        // When installed, the engine ships inside the app bundle; taken only if it is really there.
        bundled = appResources()?.let { File(it, "holly-engine") }?.takeIf { it.isFile }
            ?.also { if (!it.canExecute()) it.setExecutable(true) },
    )
}

/** How the engine start went: joined an external engine, spawned one, found one running, or failed. */
internal fun engineStatusOf(engine: EngineProcess?, host: String, port: Int): String =
    if (engine == null) "joined to $host:$port"
    else runCatching { engine.ensureRunning() }.fold(
        onSuccess = {
            if (it == EngineProcess.Origin.SPAWNED) "engine started by this app (pid ${engine.pid})"
            else "engine was already running"
        },
        onFailure = { "no engine: ${it.message}" },
    )

/** The clips folder: a saved pick if it still exists, else the default volume folder,
 *  else a folder in Movies. */
internal fun clipsFolderOf(store: FileUiStore): File {
    // A saved folder that no longer exists is ignored, and the lookup falls through to the
    // defaults.
    store.get("media.root")?.let { File(it).takeIf(File::isDirectory)?.let { f -> return f } }
    val home = File(System.getProperty("user.home"))
    File(home, "jj-volumes/holly/clips").takeIf { it.isDirectory }
        ?.let { return it }
    val movies = File(home, "Movies/Holly")
    // The mkdirs result is not checked, so the path is returned even if creation failed.
    movies.mkdirs()
    return movies
}

/** The OS folder picker, seeded at the current folder so it opens where you are. */
internal fun pickFolder(from: String): String? = runCatching {
    if (isMac) {
        // macOS: the native chooser, switched to directories for this one dialog.
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        try {
            val dialog = FileDialog(null as Frame?, "Choose the clips folder", FileDialog.LOAD)
            dialog.directory = from
            dialog.isVisible = true   // blocks; the chosen folder lands in the File slot
            // In directory mode the parent arrives in directory and the chosen name in file.
            // Either being null, as on cancel, yields null.
            dialog.directory?.let { dir -> dialog.file?.let { File(dir, it).path } }
        } finally {
            // The property is process-wide, so it is reset even if the dialog throws. Otherwise
            // later FileDialogs would pick folders instead of files.
            System.setProperty("apple.awt.fileDialogForDirectories", "false") // restore
        }
    } else {
        // Elsewhere: a folders-only Swing chooser.
        val chooser = JFileChooser(from)
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.dialogTitle = "Choose the clips folder"
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
            chooser.selectedFile.path else null
    }
}.getOrNull()

/** The bundled-resources directory when running from the packaged app. */
private fun appResources(): File? =
    System.getProperty("compose.application.resources.dir")?.let(::File)?.takeIf(File::isDirectory)

/** Sets the Dock/taskbar icon from the bundled app.png, or the checkout's copy.
 *  No-op when there is no icon or Taskbar isn't supported. */
internal fun setDockIcon() {
    val icon = System.getProperty("compose.application.resources.dir")?.let { File(it, "app.png") }
        ?.takeIf(File::isFile)
        ?: repoRootOrNull()?.let { File(it, "native/desktop/icons/app.png") }?.takeIf(File::isFile)
        ?: return
    runCatching {
        // runCatching also covers failure to read the image file.
        if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE))
            Taskbar.getTaskbar().setIconImage(ImageIO.read(icon))
    }
}

/**
 * Lets a press-drag on this strip move [window], and a double-click run [onDoubleClick]
 * (maximize/restore).
 */
private fun Modifier.dragsWindow(window:  AwtWindow, onDoubleClick: () -> Unit): Modifier =
    pointerInput(window) {
        var lastDown = 0L
        awaitEachGesture {
            val down = awaitFirstDown()
            down.consume() // hold the sequence so the gesture stays ours until the button lifts
            // A second press shortly after the first is a double-click: maximize/restore.
            if (down.uptimeMillis - lastDown < 350) {
                onDoubleClick()
                // Resetting to 0 stops a third quick press from counting as a second double-click.
                lastDown = 0L
            } else {
                lastDown = down.uptimeMillis
                // Move the window with the pointer, in screen coordinates.
                val start = MouseInfo.getPointerInfo()?.location ?: return@awaitEachGesture
                val origin = window.location
                drag(down.id) { change ->
                    change.consume()
                    MouseInfo.getPointerInfo()?.location?.let {
                        // The window keeps its offset from the pointer. For example, origin
                        // (100,50), start (400,300) and pointer (420,310) put the window at
                        // (120,60).
                        window.setLocation(origin.x + it.x - start.x, origin.y + it.y - start.y)
                    }
                }
            }
        }
    }

/** Where the joined engine is, from `-Dholly.join=host:port` or `HOLLY_JOIN`; else the local
 *  default. */
private fun joinTarget(raw: String?): Pair<String, Int> {
    val join = raw?.trim().orEmpty()
    if (join.isEmpty()) return "127.0.0.1" to 9997
    val host = join.substringBefore(':')
    val port = join.substringAfter(':', "9997").toIntOrNull()
        ?: return "127.0.0.1" to 9997
    return host.ifEmpty { "127.0.0.1" } to port
}

/** This JVM's accumulated CPU time since start as a fraction of uptime. */
internal fun cpu(): String {
    val mx = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
    val uptime = ManagementFactory.getRuntimeMXBean().uptime.coerceAtLeast(1L)
    // processCpuTime is in nanoseconds, so dividing by 1e6 gives milliseconds, compared against
    // uptime in milliseconds. For example 3,000,000,000 ns over 2,000 ms prints "1.50"; with
    // several busy cores the value exceeds 1. The coerced uptime avoids dividing by zero.
    return "%.2f".format(mx.processCpuTime / 1e6 / uptime)
}

/** See [installSidewaysWheel]: one diagnostic per process, not per notch. */
private var sidewaysSeen = false

/**
 * Turns presses of mouse buttons 4 and 5 into Shift+wheel events, so the rows scroll
 * sideways wherever in the window the press lands. Their other events are swallowed.
 */
private fun installSidewaysWheel() {
    Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
        override fun dispatchEvent(e: AWTEvent) {
            // MouseWheelEvent is a MouseEvent subclass, so it is excluded here and wheel events
            // pass on untouched.
            if (e is MouseEvent && e !is MouseWheelEvent &&
                (e.button == 4 || e.button == 5)
            ) {
                // Only the press makes a wheel event, so each press scrolls once; the release and
                // click of buttons 4 and 5 fall through to the return and are dropped.
                if (e.id == MouseEvent.MOUSE_PRESSED) {
                    val dir = if (e.button == 4) -1 else 1
                    // Calling super dispatches the new event directly instead of posting it, so it
                    // does not come back through this filter.
                    super.dispatchEvent(
                        MouseWheelEvent(
                            e.component, MouseEvent.MOUSE_WHEEL, e.getWhen(),
                            e.modifiersEx or InputEvent.SHIFT_DOWN_MASK, e.getX(), e.getY(),
                            e.getXOnScreen(), e.getYOnScreen(), 0, false,
                            MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, dir, dir.toDouble(),
                        )
                    )
                    // Say so once, the first time it happens.
                    if (!sidewaysSeen) {
                        sidewaysSeen = true
                        println("holly: sideways scroll (mouse button ${e.button}) sent on as Shift + wheel")
                    }
                }
                return
            }
            super.dispatchEvent(e)
        }
    })
}

/** Routes the platform quit (Cmd+Q, the app-menu Quit) through [onQuit], then quits.
 *  Registering a handler replaces the default exit, so the quit is performed here. */
private fun installQuitHandler(onQuit: () -> Unit) {
    if (!Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) return
    // performQuit runs even if onQuit throws, so the app always exits.
    desktop.setQuitHandler { _, response ->
        runCatching { onQuit() }
        response.performQuit()
    }
}

/** Runs the engine client's connection. */
suspend fun runClient(client: EngineClient): Unit = client.run()

/** Starts the client with randomly chosen clips, using the default choice. */
suspend fun startRandomClips(client: EngineClient): Unit = startWithRandomClips(client)

/** Probe mode: wait the given seconds, print one parseable `PROBE` line with the link, the master mirror,
 *  telemetry and app CPU, then exit the process. */
suspend fun printProbe(
    seconds: Long,
    client: EngineClient,
    engineStatus: String,
) {
    // delay takes milliseconds, so 5 seconds waits 5_000 ms.
    delay(seconds * 1_000)
    // The master mirror is read by its numeric id.
    val link = client.link.value
    val m = client.mirror(MIRROR_MASTER_STREAM)
    // With no image yet, size prints as nullxnull.
    println(
        "PROBE $engineStatus connected=${link.connected} build=${link.build} caps=${link.capabilities.sorted()} " +
            "fps=${client.telemetry.fps} master: frames=${m.frames} shed=${m.dropped} " +
            "size=${m.image?.width}x${m.image?.height} bytes=${m.lastBytes} " +
            "decodeMicros=${m.lastDecodeMicros} " +
            "gpuMs=${client.telemetry.gpuMs} appCpu=${cpu()}",
    )
    // Status 0 ends the process, so this function prints a single PROBE line.
    exitProcess(0)
}

/**
 * Builds the [Instrument] once signed in, if none is playing yet.
 *
 * The assembly itself lives in [startInstrument], run on the IO dispatcher;
 * this stores the result in Compose state.
 */
internal suspend fun startPlaying(
    signedIn: Boolean,
    playing: MutableState<Instrument?>,
    store: FileUiStore,
    scope: CoroutineScope,
    host: String,
    port: Int,
    rooms: RoomListener,
) {
    // Once an instrument is stored, later calls do nothing.
    if (!signedIn || playing.value != null) return
    // Assembly blocks, so it runs on IO. The state is written after withContext returns to the
    // caller's context.
    playing.value = withContext(Dispatchers.IO) {
        startInstrument(store, scope, host, port, rooms)
    }
}

/**
 * Debounced writer for the user's last-used window size. Only saved while the
 * window is floating.
 */
suspend fun watchWindowSize(windowState: WindowState, store: FileUiStore) {
    // collectLatest cancels the pending delay on each new size, so only a size held for 500 ms is
    // written.
    snapshotFlow { windowState.size }
        .collectLatest { size ->
            delay(500L)
            // Maximized or fullscreen sizes are skipped, so a restore never reopens at screen
            // size.
            if (windowState.placement == WindowPlacement.Floating) {
                store.put("window.width", size.width.value.toString())
                store.put("window.height", size.height.value.toString())
            }
        }
}

/**
 * On macOS, lets the content run under a transparent title bar with the title
 * hidden. Sets the dock icon on every platform.
 */
fun configureMacWindow(windowScope: FrameWindowScope) {
    if (isMac) {
        with(windowScope.window.rootPane) {
            // Without this, content starts below the title bar instead of under it.
            putClientProperty("apple.awt.fullWindowContent", true)
            putClientProperty("apple.awt.transparentTitleBar", true)
            putClientProperty("apple.awt.windowTitleVisible", false)
        }
    }
    // This sits outside the isMac check, so it runs on every platform.
    setDockIcon()
}

/**
 * Top-level uncaught-coroutine handler. Caught coroutine crashes log their
 * stack trace to stderr.
 */
class MainExceptionHandler : AbstractCoroutineContextElement(
    CoroutineExceptionHandler,
), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Nothing is rethrown, so the crash stops here and reaches no thread handler.
        exception.printStackTrace()
    }
}

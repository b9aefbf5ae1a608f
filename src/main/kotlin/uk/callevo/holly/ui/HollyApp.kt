package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import kotlin.comparisons.minOf
import kotlinx.coroutines.delay
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.LibraryTab
import uk.callevo.holly.app.NarrowTab
import uk.callevo.holly.app.resolveKey
import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.net.LinkState
import uk.callevo.holly.net.MirrorReceiver
import uk.callevo.holly.net.RackState
import uk.callevo.holly.net.SourceState
import uk.callevo.holly.shell.EngineLog

/** Muted label colour (palette token). */
private val Line = Palette.line
private val Dim = Palette.dim
/** A panel card / well: 6dp corners. */
private val PanelShape = RoundedCornerShape(6.dp)

/** Below this width the layout switches to its narrow form. */
val NARROW_BELOW = 1000.dp
private val TOP_CELL = 268.dp
private val LIBRARY_TAB_W = 72.dp
private val LIBRARY_TABS_ACROSS = 30.dp
private const val PAIRED_PROGRAM = 0.6f
private const val PAIRED_BAND_MAX = 0.45f
private val PAIRED_MIN_HEIGHT = 480.dp
private val PAIRED_MIN_WIDTH = 720.dp
private val NARROW_SCENES_HEIGHT = 240.dp
private val CROSSFADER_ROW = 28.dp
/** The render surface shown inside a pane; null when none is supplied. */
val LocalPaneSurface = compositionLocalOf<(@Composable (Int, Modifier) -> Unit)?> { null }

@Composable
fun HollyApp(
    app: AppState,
    engineStatus: String = "",
    engineLog: EngineLog? = null,
    surface: (@Composable (Int, Modifier) -> Unit)? = null,
) {
    val link = app.client.link.collectAsState()
    // Root focus target for the global key handler.
    val focus = remember { FocusRequester() }
    // When settings closes, take root focus back so the key handler works again.
    LaunchedEffect(app.settingsOpen) {
        // Changing settingsOpen cancels this coroutine, so reopening settings within 400 ms skips
        // the reset below.
        if (!app.settingsOpen) {
            // requestFocus throws if the requester is not yet attached to a node; that failure is
            // swallowed.
            runCatching { focus.requestFocus() }  // grab root focus for the key handler
            // Return to the top-level list after a short delay, so the next Settings open
            // starts at the root rows.
            delay(400)
            app.settingsPage = SettingsPage.ROOT
        }
    }
    // The keys physically held down. The handler acts on key-DOWN only (so a key is ONE
    // tap per physical press) and reports auto-repeat to the keymap.
    val held = remember { mutableSetOf<Char>() }
    // Keyboard shortcuts — one global handler.
    val onKey = remember(held, app) {
        { e: KeyEvent ->
            val ch = e.utf16CodePoint.takeIf { it in 32..126 }?.toChar()?.lowercaseChar()
            when {
                // Only printable ASCII (32..126) reaches the keymap, lowercased, so Shift+A and a
                // share one held entry. Other keys return false and stay unconsumed for other
                // handlers.
                ch == null -> false
                // Release: clear the physical hold only. Never act on key-up, and never
                // consume it.
                e.type == KeyEventType.KeyUp -> { held.remove(ch); false }
                // Event types other than down and up are ignored.
                e.type != KeyEventType.KeyDown -> false
                else -> {
                    val isRepeat = !held.add(ch)  // already held ⇒ auto-repeat
                    // Ctrl, Meta and Alt all collapse into the single ctrl flag.
                    val ctrl = e.isCtrlPressed || e.isMetaPressed || e.isAltPressed
                    val action = resolveKey(ch, ctrl, isRepeat, app.typing)
                    when {
                        // The result of perform decides whether the key event is consumed.
                        action != null -> app.perform(action)
                        else -> false
                    }
                }
            }
        }
    }
    // focusRequester must precede focusable so it targets this node's focus. onKeyEvent then sees
    // keys while this box or a child holds focus.
    // The preview pass sees them before the focused child, so a clicked chip or tile doesn't take
    // Space; a field being typed in gets them, as the keymap then acts on none.
    BoxWithConstraints(Modifier.fillMaxSize().background(Palette.surface0).focusRequester(focus).focusable()
        .onPreviewKeyEvent(onKey),
    ) {
        hollyAppBody(surface, app, engineStatus, link, engineLog)
    }
}

// The app body: header and the panes, with settings in a slide-out drawer.
@Composable
private fun BoxWithConstraintsScope.hollyAppBody(
    surface: (@Composable (Int, Modifier) -> Unit)?,
    app: AppState,
    engineStatus: String,
    link: State<LinkState>,
    engineLog: EngineLog?,
) {
    // Below the threshold the narrow layout is used; at or above it the wide one.
    // Re-evaluated whenever the available width changes.
    val wide = maxWidth >= NARROW_BELOW
    // Pass the whole draw area as one haze source.
    val haze = rememberHazeState()

    // Everything below, including Header, can read the surface lambda without it being passed
    // down.
    CompositionLocalProvider(LocalPaneSurface provides surface) {
        // Only this column is a haze source; the drawer is drawn after it, outside, and is not
        // part of the source.
        Column(Modifier.fillMaxSize().hazeSource(haze)) {
            Header(app, wide)
            // No engine: the panes are replaced by one page showing the reason.
            if (!link.value.connected) {
                NoEngine(link.value.lastError, engineStatus)
            } else if (wide) {
                Wide(app, surface)
            } else {
                Narrow(app, surface)
            }
        }
    }

    // Settings is one slide-out drawer shared by both layouts.
    // When the page is nested, the drawer gets a back action to its parent page.
    val page = app.settingsPage
    // The drawer gets the same haze state as the column.
    AppDrawer(
        title = page.title,
        open = app.settingsOpen,
        onClose = { app.settingsOpen = false },
        haze = haze,
        onBack = page.parent?.let { up -> { app.settingsPage = up } }
    ) {
        // Weight bounds the height before scrolling applies, and the padding sits inside the
        // scrolled content.
        Settings(app, engineStatus, engineLog, Modifier.weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp))
    }
}

// The bus panel shown in the wide layout.
@Composable
private fun wideBusPanel(app: AppState) {
    BusPanel(app)
}

/**
 * The header bar: wordmark, run and transport chips, view toggles when wide,
 * the current notice, telemetry, the projector chip and the settings chip.
 */
@Composable
private fun Header(app: AppState, wide: Boolean) {
    val link by app.client.link.collectAsState()
    val rack by app.client.rack.collectAsState()
    val sources by app.client.sources.collectAsState()
    val t = app.client.telemetry
    // Added to the start padding so the wordmark clears the title-bar inset.
    val inset = LocalTitleBarInset.current
    Row(
        Modifier.fillMaxWidth().height(40.dp).background(Palette.surface1)
            .then(LocalWindowDrag.current)
            .padding(start = 12.dp + inset.start, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText("HOLLY", style = Type.body.copy(color = Palette.primary, letterSpacing = 3.sp))
        if (link.connected) {
            Chip(if (rack.running) "ON" else "OFF", rack.running, compact = true,
                onClick = { app.client.setRunning(!rack.running) })
            // Channels that are loaded and have a transport; the button pauses all if any plays.
            val loaded = sources.indices.filter { sources[it].loaded && sources[it].hasTransport }
            val anyPlaying = loaded.any { sources[it].playing }
            TransportButton(anyPlaying, loaded.isNotEmpty()) {
                // The action uses the `loaded` and `anyPlaying` captured at the last composition,
                // so in a mixed state every channel is paused rather than toggled one by one.
                for (ch in loaded) {
                    if (anyPlaying) app.client.pause(ch) else app.client.play(ch)
                }
            }
            if (wide) {
                Spacer(Modifier.width(8.dp))
                // Shown when either library capability is advertised.
                if (link.can("clipLibrary") || link.can("presetLibrary"))
                    Chip("library", app.showClips, Modifier.testTag("show-clips"), compact = true,
                        onClick = { app.showClips = !app.showClips })
                Chip("audio", app.showBus, Modifier.testTag("show-bus"), compact = true,
                    onClick = { app.showBus = !app.showBus })
                Chip("master", app.showProgram, Modifier.testTag("show-program"), compact = true,
                    onClick = { app.showProgram = !app.showProgram })
                Chip("studio", app.showStudio, Modifier.testTag("show-studio"), compact = true,
                    onClick = { app.showStudio = !app.showStudio })
            }
        }
        // The weighted spacer takes the leftover width, pushing the notice, telemetry and
        // remaining chips to the end of the row.
        Spacer(Modifier.weight(1f))
        app.notice?.let { msg ->
            LaunchedEffect(msg) { delay(5_000); if (app.notice == msg) app.notice = null }
            BasicText(msg, style = Type.readout.copy(color = Palette.warning), maxLines = 1)
        }
        // Telemetry is read through `derivedStateOf`, with fps rounded to halves, so the
        // header only recomposes when the shown values change.
        if (link.connected) {
            // Truncates to the half below rather than rounding to nearest, so 59.7 gives 119 then
            // 59.5, and 59.4 gives 118 then 59.0.
            val fps by remember { derivedStateOf { ((t.fps * 2).toInt()) / 2.0 } }
            val dropped by remember { derivedStateOf { t.dropped } }
            BasicText(
                "fps ${fps.fmt(1)}" + if (dropped > 0) "  $dropped dropped" else "",
                style = Type.readout.copy(color = Dim),
            )
            if (link.can("outputWindow"))
                Chip("PROJECTOR", rack.output, compact = true,
                    onClick = { app.client.setOutput(!rack.output) })
        }
        // Sits outside the connection check, so settings stay reachable while disconnected.
        Chip("settings", app.settingsOpen, compact = true, onClick = { app.settingsOpen = !app.settingsOpen })
    }
}

@Composable
private fun NoEngine(reason: String?, engineStatus: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText("No engine is answering.", style = Type.body)
        // A null reason falls back to "connecting", so this dimmed line always has text.
        BasicText(reason ?: "connecting", style = Type.readout.copy(color = Dim))
        // An empty status adds no row at all, rather than a blank dimmed line.
        if (engineStatus.isNotEmpty()) BasicText(engineStatus, style = Type.readout.copy(color = Dim))
    }
}

// ---------- responsive shell ----------

// Wide layout: a column holding the top row (clip library, bus and Program) over the rack row, with the
// studio column at the right edge when it's shown.
@Composable private fun Wide(app: AppState, surface: (@Composable (Int, Modifier) -> Unit)?) {
    // Collected here so capability changes recompose the library check and the Program panel.
    val link by app.client.link.collectAsState()
    Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The clip library is only shown when the engine offers a clip or preset library.
        val clipsShown = app.showClips && (link.can("clipLibrary") || link.can("presetLibrary"))
        // Weighted, this column gets whatever width the fixed-width studio column leaves.
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // The top row is left out entirely when none of its cards is shown.
            if (clipsShown || app.showBus || app.showProgram) Row(Modifier.fillMaxWidth().height(TOP_CELL), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The clip library takes the row's spare width at full height.
                if (clipsShown) LibraryCard(app, Modifier.weight(1f).fillMaxHeight())
                // Fixed width, never weighted: the readouts, plus the settings while the bus is open.
                if (app.showBus) {
                    // The if binds everything after it, so a closed bus is BUS_READOUTS + 16.dp
                    // and an open one adds BUS_SETTINGS + 10.dp more.
                    val busWidth = BUS_READOUTS + 16.dp + if (app.busOpen) BUS_SETTINGS + 10.dp else 0.dp
                    PanelCard(app.theme.colour("bus"), Modifier.width(busWidth).fillMaxHeight()) { wideBusPanel(app) }
                }
                // Without the library column a spacer takes the spare width, keeping the Program at the right.
                if (!clipsShown) Spacer(Modifier.weight(1f))
                // No width is given, so the Program card is as wide as its content.
                if (app.showProgram) PanelCard(app.theme.colour("program"), Modifier.fillMaxHeight()) { wideRow(app, app.client, surface, app.client.link.collectAsState()) }
            }
            // The bottom row takes the remaining height: the rack, and the inspector beside it when open.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                val rack by app.client.rack.collectAsState()
                // The rack scrolls vertically within its share of the row.
                Box(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) { Rack(app, channelRange = if (app.showStudio) 0 until rack.channels else null) }
                if (inspecting(app)) {
                    // Tinted by whether the open look is the master chain or a channel.
                    val rackNow by app.client.rack.collectAsState()
                    // With no look open this is null and the card falls back to Palette.dim;
                    // otherwise the look is compared with the rack's master chain.
                    val cardKey = app.looksOpen?.let { if (it == rackNow.masterChain) "master" else "channel" }
                    PanelCard(cardKey?.let { app.theme.colour(it) } ?: Palette.dim, Modifier.width(340.dp).fillMaxHeight()) { wideInspector(app) }
                }
            }
        }
        if (app.showStudio) StudioColumn(app, Modifier.width(STUDIO_WIDTH).fillMaxHeight())
    }
}

/** Wide layout row: the mix column on the left, then the program column holding the pane
 *  with the crossfader below it. */
@Composable
private fun wideRow(
    app: AppState,
    client: EngineClient,
    surface: (@Composable (Int, Modifier) -> Unit)?,
    linkState: State<LinkState>,
) {
    // Reading the state here ties this row's recomposition to changes in link, whose session is
    // handed to the pane below.
    val link by linkState
    Row(
        Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MixColumn(app, Modifier.fillMaxHeight())
        // Program column: pane on top, crossfader below it.
        Column(
            Modifier.width(programWidthFor(TOP_CELL)),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Pane(client, 0, null, link.session, Modifier.fillMaxWidth(), surface, app.settingsOpen)
            Crossfader(app, Modifier.fillMaxWidth().height(CROSSFADER_ROW))
        }
    }
}

/** The inspector slot of the wide layout. */
@Composable
private fun wideInspector(app: AppState) {
    Inspector(app)
}

/** Library tab chips, one per tab, shown only when there is more than one tab. */
@Composable
private fun libraryCardTabs(
    tabs: List<LibraryTab>,
    colourOf: (LibraryTab) -> Color,
    tab: LibraryTab,
    app: AppState,
    m: Modifier,
) {
    // With zero or one tab nothing is drawn, so a single-tab library shows no chip row.
    if (tabs.size > 1) {
        tabs.forEach { t ->
            CompositionLocalProvider(LocalPanelTint provides colourOf(t)) {
                // The click lambda is remembered by app and tab ordinal, so recomposition reuses
                // it unless one of those changes. The test tag uses the lowercased tab name,
                // matching the label.
                Chip(
                    label = t.name.lowercase(), selected = tab == t,
                    modifier = m.testTag("library-${t.name.lowercase()}"),
                    outlined = true,
                    onClick = remember(app, t.ordinal) { { app.libraryTab = t } },
                )
            }
        }
    }
}

@Composable
private fun LibraryCard(app: AppState, modifier: Modifier, across: Boolean = false, tiles: Int? = null) {
    // Collected as state so the tab list is rebuilt when the link's capabilities change.
    val link by app.client.link.collectAsState()
    val tabs = buildList {
        if (link.can("clipLibrary")) add(LibraryTab.CLIPS)
        if (link.can("presetLibrary")) add(LibraryTab.SCENES)
        // Audio is a tab only when the card is laid out across.
        if (across) add(LibraryTab.AUDIO)
    }
    // A stored tab that is not on offer falls back to the first tab without being overwritten, so
    // it comes back once it is offered again. With no tabs (neither capability and not across),
    // the card draws nothing.
    val tab = (app.libraryTab.takeIf { it in tabs } ?: tabs.firstOrNull()) ?: return
    // Keyed on app only, and the theme is read on each call, so a theme change still shows.
    val colourOf: (LibraryTab) -> Color = remember(app) {
        { t ->
            app.theme.colour(
                when (t) {
                    LibraryTab.CLIPS -> "library"
                    LibraryTab.SCENES -> "scenes"
                    LibraryTab.AUDIO -> "bus"
                }
            )
        }
    }
    val tabChips: @Composable (Modifier) -> Unit = { chipModifier ->
        Row(chipModifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            tabs.forEachIndexed { i, t ->
                if (i > 0) Text("/", color = Palette.faint, fontSize = 11.sp, maxLines = 1, softWrap = false)
                val selected = t == tab
                Text(
                    when (t) { LibraryTab.CLIPS -> "Media"; LibraryTab.SCENES -> "Scenes"; LibraryTab.AUDIO -> "Audio" },
                    color = if (selected) colourOf(t) else Palette.faint,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier.clickable { app.libraryTab = t }.padding(horizontal = 4.dp, vertical = 2.dp),
                )
            }
        }
    }
    val page: @Composable (Modifier) -> Unit = { pageModifier ->
        LibraryCardPanel(colourOf, tab, app, tiles, pageModifier)
    }
    if (across) {
        // The chips sit in a fixed-height row across the card, with the selected
        // tab's page below.
        Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(
                Modifier.fillMaxWidth().height(LIBRARY_TABS_ACROSS),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chips fill the fixed-height row, so the row height, not the text, sets the
                // page's top.
                tabChips(Modifier.weight(1f).fillMaxHeight())
            }
            // The page takes all the height left under the chip row.
            page(Modifier.fillMaxWidth().weight(1f))
        }
    } else {
        PanelCard(colourOf(tab), modifier) {
            LibraryCardColumn(app, tab, tiles, { m -> libraryCardTabs(tabs, colourOf, tab, app, m) }, app.client.link.collectAsState())
        }
    }
}

@Composable
private fun Narrow(app: AppState, surface: (@Composable (Int, Modifier) -> Unit)?) {
    // The padding comes before the constraints, so NarrowContent measures the space inside it.
    BoxWithConstraints(Modifier.fillMaxSize().padding(8.dp)) { NarrowContent(app, surface) }
}

// Library panel body: the tab's content inside a coloured panel card.
@Composable
private fun LibraryCardPanel(
    colourOf: (LibraryTab) -> Color, tab: LibraryTab, app: AppState,
    tiles: Int?, m: Modifier,
) {
    // The panel scrolls only for the audio tab: ClipGrid and SceneList own their own.
    PanelCard(colourOf(tab), m, scroll = tab == LibraryTab.AUDIO) {
        when (tab) {
            LibraryTab.CLIPS -> ClipGrid(app, Modifier.fillMaxHeight(), scrollTiles = true, columns = tiles)
            LibraryTab.SCENES -> SceneList(app, Modifier.fillMaxHeight())
            LibraryTab.AUDIO -> BusPanel(app)
        }
    }
}

// Library column: a header row with the tab chips, then the tab's content below it.
@Composable
private fun LibraryCardColumn(
    app: AppState, tab: LibraryTab, tiles: Int?,
    chips: @Composable (Modifier) -> Unit, linkState: State<LinkState>,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Header: optional channel chips, the tab chips, then the refresh chip at the far end.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Reading linkState.value during composition makes this row recompose when the link
            // state changes, so the channel chips appear or vanish with it.
            if (linkState.value.can("clipLibrary")) {
                ClipChannelChips(app)
                Spacer(Modifier.width(8.dp))
            }
            chips(Modifier.width(LIBRARY_TAB_W))
            // Takes the free space, pushing what follows to the far end.
            Spacer(Modifier.weight(1f))
            // Only the clips tab has a refresh chip; on other tabs the spacer leaves the far end
            // empty.
            if (tab == LibraryTab.CLIPS) ClipRefreshChip(app)
        }
        when (tab) {
            // weight(1f) gives the grid all the height left below the header row, so the grid
            // stays bounded and can scroll on its own. labelsBeside is passed only here, not in the
            // panel variant.
            LibraryTab.CLIPS -> ClipGrid(app, Modifier.fillMaxWidth().weight(1f), scrollTiles = true, columns = tiles, labelsBeside = true)
            LibraryTab.SCENES -> SceneList(app, Modifier.fillMaxWidth().weight(1f))
            // BusPanel gets no weight, so it takes its own height rather than filling the space
            // below the header.
            LibraryTab.AUDIO -> BusPanel(app)
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.NarrowContent(
    app: AppState,
    surface: (@Composable (Int, Modifier) -> Unit)?,
) {
    // Read once from the box so both branches size the program from its full height; with 800dp,
    // portrait passes it 320dp.
    val screenHeight = maxHeight
    // Order matters: a box wide and tall enough goes paired even when it is also landscape.
    when {
        // Enough room in both directions: program and pages side by side.
        maxWidth >= PAIRED_MIN_WIDTH && maxHeight >= PAIRED_MIN_HEIGHT -> {
            Paired(app, surface, maxWidth, maxHeight)
        }
        // The comparison is strict, so a square box falls through to the portrait column.
        maxWidth > maxHeight -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Landscape: the program column scrolls if it does not fit the height.
            Column(Modifier.weight(0.42f).fillMaxHeight().verticalScroll(rememberScrollState())) { NarrowProgram(app, surface, screenHeight) }
            // The 8dp gap comes off first, so 700dp of width gives the program about 290dp and the
            // pages about 402dp.
            NarrowPages(app, Modifier.weight(0.58f).fillMaxHeight())
        }
        else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Portrait: the program gets 40% of the height, the pages take the rest.
            NarrowProgram(app, surface, screenHeight * 0.4f)
            NarrowPages(app, Modifier.fillMaxWidth().weight(1f))
        }
    }
}

/** The rack view selector for [side]: one button per mixer channel, then one for the
 *  master chain. Each button is tinted with the theme's master or channel colour. */
@Composable
private fun ViewChoice(app: AppState, side: Int, shown: Int) {
    // Collected as state so the row is rebuilt whenever the channel count changes.
    val rackState = app.client.rack.collectAsState()
    val rack by rackState
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Channel views come first as 0 until channels, with masterChain appended last; with zero
        // channels only the master button remains.
        for (view in (0 until rack.channels) + rack.masterChain) {
            val colour = app.theme.colour(if (view == rack.masterChain) "master" else "channel")
            // The tint reaches viewChoiceChip through LocalPanelTint rather than as an argument,
            // and applies to this one button only.
            CompositionLocalProvider(LocalPanelTint provides colour) {
                viewChoiceChip(app, rackState, side, view, shown)
            }
        }
    }
}

/** The program panel for the narrow layout; [maxPicture] caps the size of the picture. */
@Composable
private fun NarrowProgram(
    app: AppState,
    surface: (@Composable (Int, Modifier) -> Unit)?,
    maxPicture: Dp,
) {
    val link = app.client.link.collectAsState()
    PanelCard(app.theme.colour("program"), Modifier.fillMaxWidth()) {
        narrowProgramContent(app, maxPicture, surface, link)
    }
}

/** The pages area for the narrow layout, laid out against the space it is given. */
@Composable
private fun NarrowPages(app: AppState, modifier: Modifier) {
    val link = app.client.link.collectAsState()
    val rack = app.client.rack.collectAsState()
    BoxWithConstraints(modifier) {
        // Passing the BoxWithConstraints scope lets the content read the bounds measured from
        // modifier.
        narrowPagesContent(app, rack, link)
    }
}

/** The program + crossfader + mix column of the narrow layout. */
@Composable
private fun narrowProgramContent(
    app: AppState,
    maxPicture: Dp,
    surface: (@Composable (Int, Modifier) -> Unit)?,
    linkState: State<LinkState>,
) {
    // Puts a 4.dp gap between the picture, the crossfader and the mix row.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val client = app.client
        // Reading the State's value here ties this column's recomposition to changes in the link,
        // and through it to the session.
        val link = linkState.value
        val session = link.session

        // The program output, full width, bounded to a 16:9 picture no taller than maxPicture,
        // and kept clear of the top-right corner while settings are open.
        val surfaceModifier =
            Modifier.align(Alignment.CenterHorizontally).widthIn(max = maxPicture * 16f / 9f)
        // Capping the width at maxPicture * 16 / 9 is what bounds the height. With maxPicture at
        // 270.dp the width stops at 480.dp, so a 16:9 picture is at most 270.dp tall.
        Pane(
            client = client,
            stream = 0,
            label = null,
            session = session,
            modifier = surfaceModifier.fillMaxWidth(),
            surface = surface,
            covered = app.settingsOpen,
        )

        // The crossfader, with the mix row beneath it.
        Crossfader(app, modifier = Modifier.fillMaxWidth().height(CROSSFADER_ROW))
        MixRow(app, Modifier.fillMaxWidth())
    }
}

@Composable
private fun narrowPagesInspector(app: AppState) {
    Inspector(app)
}

@Composable
private fun narrowPagesClipGrid(app: AppState) {
    ClipGrid(app, Modifier, false)
}

@Composable
private fun narrowPagesSceneList(app: AppState) {
    SceneList(app, Modifier.fillMaxWidth().fillMaxHeight())
}

@Composable
private fun narrowPagesBusPanel(app: AppState) {
    BusPanel(app, Modifier, true)
}

/**
 * The narrow layout's page: an optional inspect card and the selected tab's
 * panels in a scrolling column, above the tab bar.
 */
@Composable
private fun BoxWithConstraintsScope.narrowPagesContent(
    app: AppState,
    rackState: State<RackState>,
    linkState: State<LinkState>,
) {
    // For example, a 599dp width gives single racks and a 600dp width gives paired racks.
    val paired = maxWidth >= PAIRED_MIN_WIDTH
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weight gives this column only the height left after the tab bar, so the page scrolls
        // while the tab bar stays in place.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (inspecting(app)) {
                PanelCard(Palette.dim, modifier = Modifier.fillMaxWidth()) {
                    narrowPagesInspector(app)
                }
            }
            when (app.narrowTab) {
                // Tabs A and B share a branch: when paired, either tab shows both channels side by
                // side.
                NarrowTab.A, NarrowTab.B ->
                    if (paired) Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Rack(
                            app,
                            modifier = Modifier.weight(1f),
                            channelRange = 0..0,
                            showClipInfo = true,
                        )
                        Rack(
                            app,
                            modifier = Modifier.weight(1f),
                            channelRange = 1..1,
                            showClipInfo = true,
                        )
                    } else {
                        // With one rack, tab A shows channel 0 and tab B shows channel 1.
                        Rack(
                            app,
                            channelRange = if (app.narrowTab == NarrowTab.A) 0..0 else 1..1,
                            showClipInfo = true,
                        )
                    }
                NarrowTab.MIX -> {
                    // A one-element range, so only the masterChain channel is shown.
                    Rack(app, channelRange = rackState.value.masterChain..rackState.value.masterChain,
                        showClipInfo = true)
                    // The scenes card appears only when the link reports the "presetLibrary"
                    // capability.
                    if (linkState.value.can("presetLibrary")) {
                        PanelCard(
                            app.theme.colour("scenes"),
                            modifier = Modifier.fillMaxWidth().height(NARROW_SCENES_HEIGHT),
                        ) { narrowPagesSceneList(app) }
                    }
                    PanelCard(app.theme.colour("bus"), modifier = Modifier.fillMaxWidth()) {
                        narrowPagesBusPanel(app)
                    }
                }
                NarrowTab.CLIPS -> PanelCard(app.theme.colour("library"), modifier = Modifier.fillMaxWidth()) {
                    narrowPagesClipGrid(app)
                }
            }
        }
        // The tab bar sits outside the scrolling column. It also receives the paired flag computed
        // from the same width.
        NarrowTabs(app, paired)
    }
}

@Composable
private fun NarrowTabs(app: AppState, paired: Boolean) {
    // Collected as state so the row recomposes when the link's grants change, adding or dropping
    // the clips tab.
    val link by app.client.link.collectAsState()
    Row(
        Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs appear in NarrowTab's declaration order, minus any skipped below.
        for (tab in NarrowTab.entries) {
            // The library pane hides without the clipLibrary grant
            if (tab == NarrowTab.CLIPS && !link.can("clipLibrary")) continue
            // On a paired window A and B share the A tab
            if (paired && tab == NarrowTab.B) continue

            val tint = when (tab) {
                NarrowTab.CLIPS -> app.theme.colour("library")
                NarrowTab.MIX -> app.theme.colour("program")
                else -> app.theme.colour("channel")
            }
            // A paired window shows one tab for both channels, so its label names both.
            val label = if (paired && tab == NarrowTab.A) "A B" else tab.label
            // When paired, the A tab also lights while B is selected
            val lit = app.narrowTab == tab || (paired && tab == NarrowTab.A && app.narrowTab == NarrowTab.B)
            // The tint goes through LocalPanelTint, so anything drawn inside the tab item reads
            // it.
            CompositionLocalProvider(LocalPanelTint provides tint) {
                NarrowTabItem(label, lit, tab, app)
            }
        }
    }
}

/** The 16:9 frame sized to a window height — `(H - vertical padding - slot gap - crossfader)` × 16/9. */
private fun programWidthFor(height: Dp): Dp =
    (height - 8.dp * 2 - 4.dp - CROSSFADER_ROW) * 16f / 9f

@Composable
private fun RowScope.NarrowTabItem(
    label: String,
    lit: Boolean,
    tab: NarrowTab,
    app: AppState,
) {
    // The test tag follows the lowercased enum name, so renaming a NarrowTab constant changes its
    // tag.
    Chip(
        label, lit, Modifier.weight(1f).fillMaxHeight().testTag("tab-${tab.name.lowercase()}"),
        onClick = { app.narrowTab = tab },
    )
}

/** Registers the pane's mirror for its stream while shown and draws the mirrored image. */
@Composable
private fun PaneStream(client: EngineClient, mirror: MirrorReceiver, stream: Int, session: Int) {
    // Keyed on stream, so a changed stream first runs the old onDispose, switching that stream's
    // mirror off, before switching the new one on; the pane never leaves its previous stream
    // mirrored. It also re-runs whenever the session changes.
    DisposableEffect(stream, session) {
        // This re-runs when only the session changes, but the mirror object is remembered per
        // stream and is reused across sessions.
        client.setMirror(stream, true)
        PaneMirrorDisposable(client, stream)
    }
    Canvas(Modifier.fillMaxSize()) {
        val image = mirror.image
        if (image != null) {
            // The image is stretched to the canvas size, truncated to whole pixels, without
            // keeping its aspect ratio.
            drawImage(
                image, dstOffset = IntOffset.Zero, dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                filterQuality = FilterQuality.Low,
            )
        }
        drawRect(Line, style = Stroke(1f)) // pane outline
    }
}

@Composable
private fun Paired(
    app: AppState,
    surface: (@Composable (stream: Int, modifier: Modifier) -> Unit)?,
    width: Dp,
    height: Dp,
) {
    val client = app.client
    val link = client.link.collectAsState()
    val rack by client.rack.collectAsState()
    val smallSide = MIX_COLUMN
    val block = 8.dp
    // Room the program card needs beside and under its picture.
    val side = 16.dp + smallSide + block
    // Height the program card needs under its picture: 4dp above and 16dp below the crossfader
    // row.
    val face = 4.dp + CROSSFADER_ROW + 16.dp
    // The program picture keeps to 16:9; the band never takes more than 45% of the height.
    val band = minOf(((width - block) * PAIRED_PROGRAM - side) * 9f / 16f + face, height * PAIRED_BAND_MAX)
    // Derived back from band so that when the 45% cap wins, the picture narrows and stays 16:9.
    // Uncapped it equals (width - block) * 0.6 - side, so the program card takes 60% of the row
    // after the gap.
    val picture = (band - face) * 16f / 9f

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(block)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(band),
            horizontalArrangement = Arrangement.spacedBy(block),
        ) {
            // The library takes whatever width the program card leaves.
            LibraryCard(app, Modifier.weight(1f).fillMaxHeight(), across = true, tiles = 2)
            PanelCard(
                app.theme.colour("program"),
                Modifier.width(picture + side).fillMaxHeight(),
            ) { pairedMainRow(app, picture, client, link, surface) }
        }
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(block),
        ) {
            for (col in 0..1) {
                val wanted = if (col == 0) app.views.first else app.views.second
                val shown = rack
                // Fall back to the first chain on the left and the master chain on the right.
                val chain = if (wanted < shown.chainCount) {
                    wanted
                } else if (col == 0) {
                    0
                } else {
                    shown.masterChain
                }
                // The fallback on the right can land on the master chain, which then takes the
                // master tint.
                val tint = app.theme.colour(if (chain == rack.masterChain) "master" else "channel")
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // If both columns show the open chain, both columns show the looks card.
                    if (app.looksOpen == chain) {
                        PanelCard(tint, Modifier.fillMaxWidth()) { pairedInspector(app) }
                    }
                    // chain..chain limits the rack to that one chain.
                    Rack(app, channelRange = chain..chain, compact = true) { pairedViewChoice(app, col, chain) }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Paired main view
// ---------------------------------------------------------------------------------------------

/**
 * Mixer column beside a column holding the deck pane and the crossfader.
 */
@Composable
private fun pairedMainRow(
    app: AppState,
    picture: Dp,
    engineClient: EngineClient,
    linkState: androidx.compose.runtime.State<LinkState>,
    surface: (@Composable (Int, Modifier) -> Unit)?,
) {
    // Reading the value during composition makes this row recompose whenever the link state
    // changes.
    val link = linkState.value
    Row(
        modifier = Modifier.fillMaxHeight(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MixColumn(app, Modifier.fillMaxHeight())
        // The pane and crossfader share the picture width, so the mixer column takes only what is
        // left of the row.
        Column(
            modifier = Modifier.width(picture),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Pane(engineClient, 0, null, link.session, Modifier.fillMaxWidth(), surface, app.settingsOpen)
            Crossfader(app, Modifier.fillMaxWidth().height(CROSSFADER_ROW))
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Inspector / view-choice widgets
// ---------------------------------------------------------------------------------------------

@Composable
private fun pairedInspector(app: AppState) = Inspector(app)

@Composable
private fun pairedViewChoice(app: AppState, side: Int, row: Int) =
    ViewChoice(app, side, row)

@Composable
private fun viewChoiceChip(app: AppState, rackState: androidx.compose.runtime.State<RackState>, side: Int, row: Int, shown: Int) {
    // Reading the value here recomposes the chip when the rack, and so the master chain, changes.
    val rack = rackState.value
    // The master chain is labelled "M"; other rows are lettered from 'A'.
    val label = if (row == rack.masterChain) "M" else ('A' + row).toString()
    // Row 2 shows as "C" unless it is the master chain. Its tag, "view-1-2" on side 1, is unique
    // per side and row.
    Chip(
        label = label,
        selected = row == shown,
        modifier = Modifier.width(30.dp).testTag("view-$side-$row"),
    ) { app.view(side, row) }
}

/** One pane (label + canvas). When `surface` is null the pane draws its own `MirrorReceiver`
 * canvas. Otherwise the caller composes its own viewer surface for the stream.
 *
 * `covered` swaps the surface for a plain 16:9 box over the `surface0` background. */
@Composable
fun Pane(
    client: EngineClient,
    stream: Int,
    label: String?,
    /** Session key; the mirror effect re-runs when it changes. */
    session: Int,
    modifier: Modifier,
    surface: (@Composable (stream: Int, modifier: Modifier) -> Unit)?,
    covered: Boolean = false,
) {
    if (surface != null) {
        Column(modifier = modifier) {
            if (label != null) {
                BasicText(
                    text = label,
                    style = Type.label,
                )
            }
            // The covered box keeps the same 16:9 shape as a surface, so hiding a stream does not
            // shift the layout.
            if (covered) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Palette.surface0),
                )
            } else {
                // The pane's modifier stays on the Column; the caller's surface gets a bare
                // Modifier and sets its own size.
                surface(stream, Modifier)
            }
        }
        // The mirror is never created or registered on this path, so the remembered mirror and its
        // effect exist only for panes without a caller surface.
        return
    }
    // Mirror pane: draw the receiver's frames into a Canvas.
    val mirror = remember(stream) { client.mirror(stream) }
    Column(modifier = modifier) {
        if (label != null) {
            BasicText(
                text = label,
                style = Type.label,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
        ) {
            PaneStream(client, mirror, stream, session)
        }
    }
}

/** Pane's dispose: leaving composition switches mirroring off for this stream. */
class PaneMirrorDisposable(
    private val client: EngineClient,
    private val stream: Int,
) : DisposableEffectResult {
    /**
     * Leaving composition switches mirroring off for this stream.
     */
    override fun dispose() { client.setMirror(stream, false) }
}

/**
 * Reading value during composition makes the composing caller recompose when this state changes.
 */
private fun appLink(link: State<LinkState>): LinkState = link.value

private fun wideRackRows(rackRows: State<RackState?>): RackState? = rackRows.value

private fun headerSources(sources: State<List<SourceState>>): List<SourceState> = sources.value

private fun headerRack(rack: State<RackState?>): RackState? = rack.value

private fun headerLink(link: State<LinkState>): LinkState = link.value

private fun headerDropped(dropped: State<Int>): Int = dropped.value

private fun headerFps(fps: State<Double>): Double = fps.value

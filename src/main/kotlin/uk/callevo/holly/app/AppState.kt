package uk.callevo.holly.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import uk.callevo.holly.engine.paramsForModule
import uk.callevo.holly.net.Clip
import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.net.SlotAddress
import uk.callevo.holly.shell.Releases
import uk.callevo.holly.ui.CardTheme
import uk.callevo.holly.ui.FOLDED_AT_FIRST
import uk.callevo.holly.ui.SettingsPage

/** Run-time UI state. */
class AppState(
    val client: EngineClient,
    val store: UiStore = UiStore.memory(),
) {
    val fxPresets = FxPresets(store)

    /** What is armed, if anything. */
    var armed: Armed? by mutableStateOf(null)

    /** The last thing the rig refused and why. */
    var notice: String? by mutableStateOf(null)

    /** The slot's current parameter values and enabled modulation routes. */
    fun captureFx(at: SlotAddress, effect: String): FxPreset {
        // A parameter the client has no value for is captured at its default, so every module
        // parameter appears in the preset.
        val values = paramsForModule(effect).associate { it.key to (client.params.value(at, it.key) ?: it.default) }
        val routes = client.mod.value.routesIn(at)
            .filter { it.enabled }
            .map { FxRoute(it.key, it.depth, it.lane, it.trigger, it.mode) }
        return FxPreset(values, routes)
    }

    /**
     * Sets the slot's parameters from [values]. When [routes] is given, the
     * slot's routes are cleared and replaced, unless the rack lacks room.
     */
    fun applyFx(at: SlotAddress, effect: String, values: Map<String, Double>, routes: List<FxRoute>? = null) {
        for (p in paramsForModule(effect)) {
            // Parameters missing from values keep their current setting, and keys in values that
            // the module lacks are ignored.
            values[p.key]?.let { client.setParam(at, p.key, it) }
        }
        if (routes == null) return
        val mod = client.mod.value
        val here = mod.routesIn(at)
        // Routes are cleared by their rack-wide index, before the room check.
        for (r in here) client.clearModCell(r.index)
        // Routes in use elsewhere in the rack, after this slot's are freed.
        val room = mod.capacity - (mod.routes.size - here.size)
        // A capacity of zero skips this check, so every route is set. On refusal the slot's own
        // routes are already cleared, so it is left with none.
        if (mod.capacity > 0 && routes.size > room) {
            notice = "no room for this preset's motion: the rack has ${mod.capacity} routes and they are in use"
            return
        }
        for (r in routes) {
            client.setModCell(at, r.key, r.depth, r.lane, r.trigger, r.mode)
        }
    }

    fun resetFx(at: SlotAddress, effect: String) {
        for (p in paramsForModule(effect)) client.setParam(at, p.key, p.default)
        // Routes are looked up after the parameters are set and cleared by their rack-wide index.
        for (r in client.mod.value.routesIn(at)) client.clearModCell(r.index)
    }

    fun resetChain(row: Int) {
        val rack = client.rack.value
        for (slot in 0 until rack.slots) {
            val at = SlotAddress(row, slot)
            val effect = rack.effectAt(at)
            // Slots set to "off" have nothing to reset.
            if (effect != "off") resetFx(at, effect)
        }
    }

    val theme = CardTheme(store)

    /** A preset name being typed. */
    var presetDraft by mutableStateOf("")

    // Ephemeral UI state, not persisted.
    var recallMatrix by mutableStateOf(false)
    var deleting by mutableStateOf(false)
    var looksOpen by mutableStateOf<Int?>(null)

    /** Opens the looks of one row, or closes them if that row's are already open. */
    fun inspectLooks(row: Int) {
        // Choosing the open row again closes it.
        looksOpen = if (looksOpen == row) null else row
    }
    var chainDraft by mutableStateOf("")
    var clipChannel by mutableStateOf(0)
    var clipCollection by mutableStateOf<String?>(null)
    var settingsOpen by mutableStateOf(false)
    var settingsPage by mutableStateOf(SettingsPage.ROOT)
    var update by mutableStateOf<Releases.State>(Releases.State.Unknown)

    /** Cards the user has folded, remembered across launches. */
    private var folded: Set<String> by mutableStateOf(
        store.get("settings.folded")?.split('|')?.filter(String::isNotEmpty)?.toSet() ?: FOLDED_AT_FIRST,
    )

    var foldedCards: Set<String>
        get() = folded
        set(value) {
            folded = value
            // Sorted so the same set always writes the same string. Names are joined by '|', which
            // the read above splits on.
            store.put("settings.folded", value.sorted().joinToString("|"))
        }

    /** Move the audio follow and record the endpoint. */
    fun followAudio(endpoint: String) {
        client.setAudioLink(endpoint)
        store.put("audio.endpoint", endpoint)
    }

    /** Adjust the audio offset and record the number. */
    fun trimAudio(ms: Double) {
        client.setAudioLink(null, ms)
        store.put("audio.trimMs", ms.toString())
    }

    /** Set the panes' frame rate and width, recording whichever is given. */
    fun paneQuality(fps: Int?, width: Int?) {
        client.setMirrorQuality(fps, width)
        // Only the values given are recorded, so a stored value the call leaves out keeps its
        // previous entry.
        fps?.let { store.put("panes.fps", "$it") }
        width?.let { store.put("panes.width", "$it") }
    }

    /** The audio endpoint being edited, seeded from the stored one unless it is "off" or "auto". */
    var audioDraft: String by mutableStateOf(
        store.get("audio.endpoint")?.takeIf { it != "off" && it != "auto" } ?: "",
    )

    // Whether the bus is open, remembered across launches.
    private var busOpenState: Boolean by mutableStateOf(store.flag("bus.open", false))

    var busOpen: Boolean
        get() = busOpenState
        set(value) {
            busOpenState = value
            store.putFlag("bus.open", value)
        }

    // The library's tab, remembered across launches.
    private var libraryTabState: LibraryTab by mutableStateOf(
        LibraryTab.entries.firstOrNull { it.name == store.get("library.tab") } ?: LibraryTab.CLIPS,
    )

    var libraryTab: LibraryTab
        get() = libraryTabState
        set(value) {
            libraryTabState = value
            store.put("library.tab", value.name)
        }

    // Which panels are shown, each remembered across launches.
    private var showClipsState: Boolean by mutableStateOf(store.flag("show.clips", true))
    private var showBusState: Boolean by mutableStateOf(store.flag("show.bus", true))
    private var showProgramState: Boolean by mutableStateOf(store.flag("show.program", true))

    // Off by default.
    private var showStudioState: Boolean by mutableStateOf(store.flag("show.studio", false))

    var showClips: Boolean
        get() = showClipsState
        set(value) {
            showClipsState = value
            store.putFlag("show.clips", value)
        }

    var showBus: Boolean
        get() = showBusState
        set(value) {
            showBusState = value
            store.putFlag("show.bus", value)
        }

    var showProgram: Boolean
        get() = showProgramState
        set(value) {
            showProgramState = value
            store.putFlag("show.program", value)
        }

    var showStudio: Boolean
        get() = showStudioState
        set(value) {
            showStudioState = value
            store.putFlag("show.studio", value)
        }

    // Where the modulation menu is open, if anywhere.
    var modMenu: ModMenuAt? by mutableStateOf(null)

    /** The focused entry of each modulation menu. */
    val modFocus = mutableStateMapOf<ModMenuAt, String>()

    /** Text cues per slot, held for this session only. */
    var textCues: Map<SlotAddress, String> by mutableStateOf(emptyMap())

    /** Slots whose extra colour options are shown. */
    var colourMore: Set<SlotAddress> by mutableStateOf(emptySet())

    /** Slots whose presets are open. */
    var presetsOpen: Set<SlotAddress> by mutableStateOf(emptySet())

    // Which tab a narrow layout shows.
    var narrowTab: NarrowTab by mutableStateOf(NarrowTab.A)

    // Which two channels the two views show.
    var views: Pair<Int, Int> by mutableStateOf(0 to 1)

    /** Shows channel [row] on one side, swapping the two if the other side already shows it. */
    fun view(side: Int, row: Int) {
        val (a, b) = views
        views = when {
            // Example: views (0, 1) and view(0, 1) give (1, 0), so the same channel never shows on
            // both sides.
            side == 0 && row == b -> b to a // choosing the other side's channel swaps the two
            side == 1 && row == a -> b to a
            side == 0 -> row to b
            else -> a to row
        }
    }

    /** Whether the user is typing. */
    var typing by mutableStateOf(false)

    /**
     * A null collection shows every clip. FireClip indexes into this filtered list, not the full
     * one.
     */
    fun shownClips(): List<Clip> = client.clips.value.clips.filter { clipCollection == null || it.collection == clipCollection }

    fun fire(clip: Clip) {
        // Clamped to the channels the rack has.
        val channels = client.rack.value.channels
        // Example: with 4 channels, channel 7 plays on 3. With no channels the bound is 0, so the
        // clip goes to channel 0.
        val ch = clipChannel.coerceIn(0, (channels - 1).coerceAtLeast(0))
        client.loadAndPlay(ch, clip.path)
    }

    /** Carries out [action]; false when it could not apply. */
    fun perform(action: UiAction): Boolean = when (action) {
        is UiAction.FireClip -> shownClips().getOrNull(action.index)?.let(::fire) != null
        is UiAction.SelectChannel -> {
            // Only the upper bound is checked here.
            if (action.channel >= client.rack.value.channels) {
                false
            } else {
                clipChannel = action.channel
                // Bring the channel into one of the two views if neither shows it.
                if (action.channel != views.first && action.channel != views.second) {
                    // Side 0 is replaced only when the first view is beyond the rack's channels
                    // and the second is within them. Otherwise side 1 takes the channel.
                    view(if (views.second < client.rack.value.channels && views.first >= client.rack.value.channels) 0 else 1, action.channel)
                }
                true
            }
        }
        UiAction.TogglePlay -> {
            val deck = client.sources.value.getOrNull(clipChannel)
            // A channel with no source still falls through to play, so only a source without
            // transport is refused.
            if (deck != null && !deck.hasTransport) {
                false // no transport to toggle
            } else {
                if (deck?.playing == true) client.pause(clipChannel) else client.play(clipChannel)
                true
            }
        }
    }
}

@file:JvmName("SettingsKt")

package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.AudioInputSettings
import uk.callevo.holly.net.AudioLinkState
import uk.callevo.holly.net.ClipMatches
import uk.callevo.holly.net.FoundRoom
import uk.callevo.holly.net.LinkState
import uk.callevo.holly.net.MidiState
import uk.callevo.holly.net.RackState
import uk.callevo.holly.shell.Account
import uk.callevo.holly.shell.AccountState
import uk.callevo.holly.shell.AppUpdater
import uk.callevo.holly.shell.AudioInputDevice
import uk.callevo.holly.shell.AudioInputOption
import uk.callevo.holly.shell.ClipsFolder
import uk.callevo.holly.shell.EngineLog
import uk.callevo.holly.shell.Pass
import uk.callevo.holly.shell.Releases
import uk.callevo.holly.shell.SignIn

/** The signed-in account; null when none is provided. */
val LocalAccount: ProvidableCompositionLocal<Account?> = staticCompositionLocalOf { null }

/** The self-updater; null when none is provided. */
val LocalAppUpdater: ProvidableCompositionLocal<AppUpdater?> = staticCompositionLocalOf { null }

/** The audio listener's live list of discovered rooms; null when none is provided. */
val LocalAudioRooms: ProvidableCompositionLocal<StateFlow<List<FoundRoom>>?> = staticCompositionLocalOf { null }

/** The local recordings folder; null when none is provided. */
val LocalClipsFolder: ProvidableCompositionLocal<ClipsFolder?> = staticCompositionLocalOf { null }

/** Which recording input picks the device list; null when none is provided. */
// The audio input this surface can capture from, if any; null when the engine listens on its own machine.
val LocalAudioInput: ProvidableCompositionLocal<AudioInputDevice?> = staticCompositionLocalOf { null }

/** Sections that open closed. */
val FOLDED_AT_FIRST = setOf<String>("Engine log", "Details")

private const val DESKTOP_PAGE = "https://desktop.example/"

/**
 * These copy the shared body and label styles, so typeface and colour follow the theme. Only size,
 * colour or letter spacing is overridden here.
 */
private val Value = Type.body.copy(fontSize = 12.sp)
private val Note = Type.body.copy(color = Palette.dim, fontSize = 11.sp)
private val FieldLabel = Type.label.copy(fontSize = 10.sp, letterSpacing = 1.2.sp)

/** Settings: shows the page that [AppState.settingsPage] selects. */
@Composable
fun Settings(
    app: AppState,
    engineStatus: String,
    engineLog: EngineLog?,
    modifier: Modifier = Modifier,
) {
    // Check for an update when Settings opens.
    val updater = LocalAppUpdater.current
    // Keyed on the updater, so the check runs again only when a different updater is provided.
    // With none, nothing runs and app.update keeps its old value. Leaving Settings cancels a check
    // still in flight.
    LaunchedEffect(updater) { updater?.check()?.let { app.update = it } }
    Column(modifier = modifier) {
        // One page at a time.
        when (app.settingsPage) {
            SettingsPage.ROOT -> SettingsRoot(app)
            // With no signed-in account, the profile page renders nothing and the column stays
            // empty.
            SettingsPage.PROFILE -> LocalAccount.current?.let { ProfilePage(it) }
            SettingsPage.AUDIO -> AudioPage(app)
            SettingsPage.MIDI -> MidiPage(app)
            SettingsPage.JSPA_FX -> JspaFxPage(app)
            SettingsPage.THEME -> ThemePage(app)
            SettingsPage.KEYS -> KeysPage()
            SettingsPage.ABOUT -> AboutPage(app, engineStatus, engineLog)
        }
    }
}

// --------------------------------------------------------------------- root

@Composable
private fun SettingsRoot(app: AppState) {
    val link = app.client.link.collectAsState()
    val midi = app.client.midi.collectAsState()
    val audio = app.client.audioLink.collectAsState()

    // Opens a page of the settings.
    fun go(page: SettingsPage) { app.settingsPage = page }

    val account = LocalAccount.current
    account?.let { ProfileCard(it) { go(SettingsPage.PROFILE) } }
    SettingsRows {
        settingsRootRows(app, audio, midi, ::go)
        row { settingsRootThemeRow(app, ::go) }
    }
    val clips = LocalClipsFolder.current
    val zoom = LocalAppZoom.current
    // The device preferences: the window size and where clips are written to.
    SettingsRowsLabel("This device")
    SettingsRows {
        zoom?.let { row { zoomRow(it) } }
        deviceRows(zoom, clips, app, link)
        row { previewPanes(app) }
        row { settingsRootRateRow(app) }
    }
    // Shown only when there is a clips folder and its note is not null.
    clips?.note?.collectAsState()?.value?.let { SettingsNote(it) }
    SettingsRows { aboutRows(app, account) }
}

/** Navigation rows for the audio, MIDI and JSPA FX pages, each summarising its page. */
private fun SettingsRowsScope.settingsRootRows(
    app: AppState,
    audio: State<*>,
    midi: State<MidiState>,
    go: (SettingsPage) -> Unit,
) {
    row { settingsRootAudioRow(app, audio) }
    row {
        // "no input" shows only when there are neither inputs nor bindings. Bindings alone still
        // give counts, such as "0 in, 2 bound".
        SettingsNavRow(
            "MIDI",
            if (midi.value.inputs.isEmpty() && midi.value.bindings.isEmpty()) "no input"
            else "${midi.value.inputs.size} in, ${midi.value.bindings.size} bound",
            onTap = remember(app) { { go(SettingsPage.MIDI) } },
        )
    }
    row {
        // Only routes that carry a JSPA effect count towards the summary.
        val fromJspa = app.client.mod.value.routes.count { it.jspa != null }
        SettingsNavRow(
            "JSPA FX",
            if (fromJspa == 0) "nothing routed" else "$fromJspa routes",
            onTap = remember(app) { { go(SettingsPage.JSPA_FX) } },
        )
    }
}

/** Navigation row for the audio page, summarised by [audioSummary]. */
@Composable
private fun settingsRootAudioRow(app: AppState, audio: State<*>) {
    SettingsNavRow(
        "Audio",
        audioSummary(app, audio.value as AudioLinkState?),
        onTap = remember(app) { { app.settingsPage = SettingsPage.AUDIO } },
    )
}

/** Navigation row for the theme page, noting whether anything differs from the shipped theme. */
@Composable
private fun settingsRootThemeRow(app: AppState, go: (SettingsPage) -> Unit) {
    SettingsNavRow(
        "Theme",
        if (app.theme.anyChanged) "changed here" else "as shipped",
        onTap = remember(app) { { go(SettingsPage.THEME) } },
    )
}

/** Mirror frame-rate choice; picking a rate keeps the current mirror width. */
@Composable
private fun settingsRootRateRow(app: AppState) {
    SettingsControlRow("Rate") {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (fps in listOf(12, 20, 30)) {
                // Keyed on fps so each chip keeps its own rate. The width is read when clicked, so
                // a width changed after composition is kept. A rate other than 12, 20 or 30 leaves
                // no chip selected.
                Chip(
                    fps.toString(),
                    app.client.mirrorFps == fps,
                    compact = true,
                    onClick = remember(app, fps) { { app.paneQuality(fps, app.client.mirrorWidth) } },
                )
            }
        }
    }
}

@Composable
private fun previewPanes(app: AppState) {
    // Starts collapsed and is kept across recompositions.
    val open = remember { mutableStateOf(false) }
    // With no value set, the summary shows 30 fps and 640 px, but no chip below is selected,
    // because selection needs an exact match.
    val summary = "${app.client.mirrorFps ?: 30} fps, ${app.client.mirrorWidth ?: 640} px"
    SettingsFold("Preview panes", summary, open = open.value, onToggle = { open.value = !open.value }) {
        row {
            SettingsControlRow("Refresh rate", "To start seeing the screens around this one, put the same number on the pane.") {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each chip passes the current width through unchanged, possibly null, so only
                    // the rate changes.
                    listOf(10, 15, 30).forEach { fps ->
                        Chip(fps.toString(), selected = app.client.mirrorFps == fps) { app.paneQuality(fps, app.client.mirrorWidth) }
                    }
                }
            }
        }
        row {
            SettingsControlRow("Width") {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The width chips likewise keep the current rate.
                    listOf(320, 480, 640, 960).forEach { width ->
                        Chip(width.toString(), selected = app.client.mirrorWidth == width) { app.paneQuality(app.client.mirrorFps, width) }
                    }
                }
            }
        }
    }
}

@Composable
private fun zoomRow(zoom: AppZoom) {
    // Mention the detected screen scale when there is one.
    val note = buildString {
        append("Ctrl + and Ctrl \u2212 do the same, Ctrl 0 goes back to 100%.")
        zoom.detectedFrom?.let {
            append(" 100% already has this screen's scale in it, x${scaleText(zoom.detected)} from $it.")
        }
    }
    SettingsControlRow("Zoom", note) { ZoomChips(zoom) }
}

/** Rows of the top-level settings list; the zoom and clips rows appear only when available. */
private fun SettingsRowsScope.deviceRows(zoom: AppZoom?, clips: ClipsFolder?, app: AppState, linkState: State<LinkState>) {
    // Shows the factor to one decimal place: 1.25 becomes 12.5, rounds to 13, and displays as
    // "1.3x". Tapping this row resets the zoom instead of opening a page.
    zoom?.let { row { SettingsNavRow("Zoom", "${(it.factor * 10).roundToInt() / 10f}x") { it.set(1f) } } }
    row { SettingsNavRow("Keys", "performance keys") { app.settingsPage = SettingsPage.KEYS } }
    clips?.let {
        row {
            // The path is collected as state, so the row's subtitle follows each change to the
            // chosen folder.
            val path by it.path.collectAsState()
            SettingsNavRow("Clips folder", shortPath(path)) { it.choose() }
        }
    }
}

/** Rows of the lower settings list: a pending update, the desktop app offer when signed out, and the about entry. */
private fun SettingsRowsScope.aboutRows(app: AppState, account: Account?) {
    (app.update as? Releases.State.Available)?.let { u ->
        row { SettingsNavRow("Update", "${u.name} is out", Palette.warning) { app.settingsPage = SettingsPage.ABOUT } }
    }
    // A null account means signed out. This offer and the update row both lead to the about page.
    if (account == null) row { SettingsNavRow("Get the desktop app", "Mac and Linux") { app.settingsPage = SettingsPage.ABOUT } }
    row { SettingsNavRow("About", "0.6") { app.settingsPage = SettingsPage.ABOUT } }
}

/** Whether audio-in is the instrument clock right now, and what it is listening to. */
@Composable
private fun audioSummary(app: AppState, a: AudioLinkState?): String {
    val t = app.client.telemetry
    // Keyed on the telemetry object, so a replaced object gets a fresh derivation.
    val live by remember(t) { derivedStateOf { t.input?.live ?: false } }
    val heard = LocalAudioInput.current?.listening?.collectAsState()?.value
    // Order matters here. A link that is up or stalled wins over whatever is being heard, and
    // "looking for JSPA" shows only when nothing is heard or live.
    return when {
        a != null && (a.state == "up" || a.state == "stalled") ->
            "${a.engine}, ${fmt(a.bpm, 0)} bpm"
        heard == "tab" -> if (live) "a tab" else "a tab, silent"
        // A live signal with no known source also reads as "listening".
        heard == "input" || live -> if (live) "listening" else "input, silent"
        a?.mode == "auto" -> "looking for JSPA"
        else -> "off"
    }
}

/** The account at the head of the settings: who you are, as one tappable card. */
@Composable
private fun ProfileCard(account: Account, onOpen: () -> Unit) {
    val accountState = account.state.collectAsState()
    val state by accountState
    val pass = state.pass
    // Falls back from name to email to user.
    val name = pass?.let { it.name ?: it.email ?: it.user } ?: "Not signed in"
    // The detail under the name: the identity where there is one, otherwise what signing in
    // will do here, so the card is never a blank the user has to decode.
    val under = when {
        // The email is shown only when it differs from the name, so it never appears twice. When
        // they match, the line is null.
        pass != null -> pass.email?.takeIf { it != name }
        state.signingIn != null -> "waiting for your browser"
        else -> "sign in to play a release"
    }
    SettingsRows { profileCardRow(onOpen, pass, account, name, under, accountState) }
}

/** The profile card's single row; tapping it calls [onOpen]. */
private fun SettingsRowsScope.profileCardRow(
    onOpen: () -> Unit,
    pass: Pass?,
    account: Account,
    name: String,
    under: String?,
    state: State<AccountState>,
) {
    row { AccountRow(account, name, under, pass, onOpen, state) }
}

/**
 * One account entry: avatar, name with an optional second line, an action chip and a chevron.
 * Tapping anywhere on the row calls onOpen.
 */
@Composable
private fun AccountRow(
  account: Account,
  name: String,
  under: String?,
  pass: Pass?,
  onOpen: () -> Unit,
  state: State<AccountState>,
) {
  val s by state
  Row(
    modifier =
      Modifier.fillMaxWidth()
        .clickable(onClick = onOpen)
        .padding(horizontal = ROW_PAD_H, vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Without a pass, the circle is fainter and shows "?" instead of initials.
    Box(
      modifier =
        Modifier.size(34.dp)
          .clip(CircleShape)
          .background(Palette.primary.copy(alpha = if (pass != null) 0.22f else 0.08f)),
      contentAlignment = Alignment.Center,
    ) {
      BasicText(
        text = if (pass != null) initialsOf(name) else "?",
        style =
          Type.body.copy(
            color = Palette.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
          ),
      )
    }
    // The text column takes the leftover width, so the chip and chevron keep their room and long
    // text is cut with an ellipsis.
    Column(modifier = Modifier.weight(1f)) {
      BasicText(
        text = name,
        style =
          Type.body.copy(
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
          ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      if (under != null) {
        BasicText(
          text = under,
          style = Note,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    // While a sign-in is in progress, no chip is shown, so a second sign-in or a sign-out can't be
    // started on top of it.
    if (s.signingIn == null) {
      if (pass != null) {
        // Two-step sign-out: the first tap only arms the confirmation chip.
        var sure by remember { mutableStateOf(false) }
        if (sure) {
          Chip(
            label = "Really sign out?",
            selected = true,
            tint = Palette.error,
            onClick = {
              account.signOut()
              sure = false
            },
          )
        } else {
          Chip(
            label = "Sign out",
            selected = false,
            onClick = { sure = true },
          )
        }
      } else {
        Chip(
          label = "Sign in",
          selected = true,
          onClick = {
            account.signIn()
            onOpen()
          },
        )
      }
    }
    Chevron(ChevronWay.RIGHT)
  }
}

/** Shortens a path longer than [max] to its last two parts, so it still says where it sits. */
internal fun shortPath(path: String, max: Int = 34): String {
    // A path of 34 characters or fewer is returned as is. For example,
    // "/data/projects/sessions/recordings/clips" (40 characters) becomes "…/recordings/clips". The
    // result can still be longer than max.
    if (path.length <= max) return path
    val parts = path.trimEnd('/').split('/').filter { it.isNotEmpty() }
    // With two parts or fewer there is nothing to drop, so the whole path is kept.
    return if (parts.size <= 2) path else "…/" + parts.takeLast(2).joinToString("/")
}

/** Up to two letters to stand in for a photo, from a name or an address. */
internal fun initialsOf(name: String): String {
    // For an address only the part before '@' is used. "jo-ann smith" splits into three words and
    // gives "JS".
    val words = name.substringBefore('@').split(' ', '.', '-', '_').filter { it.isNotBlank() }
    return when (words.size) {
        // A name with no usable letters, such as an empty one, shows "?".
        0 -> "?"
        // A single word gives its first two letters, so "holly" becomes "HO".
        1 -> words[0].take(2).uppercase()
        else -> "${words.first().first()}${words.last().first()}".uppercase()
    }
}

// --------------------------------------------------------------------- profile / account

/**
 * Sign in to the account through the browser, with a note on where the sign-in stands
 * and any problem it ran into.
 */
@Composable
private fun ProfilePage(account: Account) {
  val state by account.state.collectAsState()
  val pass = state.pass
  val waiting = state.signingIn
  // Two-step sign-out: the first tap only arms the confirmation.
  val sure = remember { mutableStateOf(false) }

  SettingsRows { profilePageRows(account, pass, waiting, sure) }

  when {
    // A sign-in in progress takes the place of the signed-in or signed-out note. The code is added
    // only when non-empty.
    waiting != null -> SettingsNote(
      "Waiting for your browser. If it did not open, go to ${waiting.url}" +
        if (waiting.code.isNotEmpty()) " - the code there should read ${waiting.code}." else ".",
    )
    pass != null -> SettingsNote(
      "Kept on this machine, so Holly plays signed in with no network. " +
        "It is checked again whenever it finds one.",
    )
    else -> SettingsNote(
      "Signing in to your Corvale account opens your browser. " +
        "Once done, this machine stays signed in, online or not.",
    )
  }
  // Any problem is shown after, not instead of, the note above.
  state.problem?.let { SettingsNote(it, Palette.warning) }
}

/** The Profile page's rows: signed out, mid sign-in, or signed in. */
private fun SettingsRowsScope.profilePageRows(account: Account, pass: Pass?, waiting: SignIn?, sure: MutableState<Boolean>) {
    if (pass != null) {
        row {
            SettingsValueRow(
                label = "Signed in",
                value = pass.name ?: pass.email ?: pass.user,
            )
        }
        // Email gets its own row only when a name exists; otherwise the "Signed in" row above
        // already shows the email.
        if (pass.name != null && pass.email != null) {
            row { SettingsValueRow(label = "Email", value = pass.email) }
        }
        row { SettingsValueRow(label = "ID", value = pass.user) }
        // Only the date part of the issue timestamp is shown.
        pass.issuedAt.take(10).takeIf { it.isNotEmpty() }?.let { day ->
            row { SettingsValueRow(label = "Checked", value = day) }
        }
    }

    // A pending sign-in takes precedence, so an existing pass gets Cancel rather than Sign out
    // until the wait ends.
    if (waiting != null) {
        row { SettingsActionRow("Cancel signing in", Palette.dim, onTap = { account.cancelSignIn() }) }
    } else if (pass != null) {
        // The first tap only arms the confirmation; the second signs out.
        row {
            SettingsActionRow(
                if (sure.value) "Really sign out?" else "Sign out", Palette.error,
                onTap = { if (sure.value) disarmAndSignOut(account, sure) else sure.value = true },
            )
        }
    } else {
        row { SettingsActionRow("Sign in", onTap = { account.signIn() }) }
    }
}

private fun disarmAndSignOut(account: Account, sure: MutableState<Boolean>) { sure.value = false; account.signOut() }

// --------------------------------------------------------------------- audio

/** The audio link and audio input sections, as far as the engine offers them. */
@Composable
private fun AudioPage(app: AppState) {
  val link by app.client.link.collectAsState()
  if (link.can("audioLink")) AudioLinkSection(app)
  if (link.can("audioInput")) AudioInSection(app)
  // The engine neither follows nor listens: say so, rather than leaving a blank page.
  if (link.connected && !link.can("audioLink") && !link.can("audioInput")) {
    SettingsNote("This engine can neither follow an audio engine nor listen to an input.")
  }
}

/**
 * Follow an external audio engine, show the clips it chose, and say why the link is not
 * up or not working well.
 */
@Composable
private fun AudioLinkSection(app: AppState) {
  val a = app.client.audioLink.collectAsState().value
  // "stalled" counts as linked, so a stalled link still hides the found rooms and still shows the
  // chosen clips.
  val linked = a != null && (a.state == "up" || a.state == "stalled")
  // A null link state counts as "off" for the pick rows.
  val mode = a?.mode ?: "off"
  // With no provider the local is null, so no rooms are offered.
  val rooms = LocalAudioRooms.current?.collectAsState()?.value ?: emptyList()
  val matchesState = app.client.clipMatches.collectAsState()

  SettingsRowsLabel("Follow an audio engine")
  SettingsRows {
    row { audioLinkOffRow(mode, app) }
    row { audioLinkAutoRow(mode, linked, a, app) }
    // Follow a discovered JSPA speaker
    if (!linked) {
      for (room in rooms) {
        row {
          // Selected when the fixed endpoint points at this room's engine
          val here = mode == "fixed" && a?.endpoint?.removePrefix("ws://")?.trimEnd('/') == room.engineAddress
          SettingsPickRow("JSPA: ${room.shown}", here, room.address) { app.followAudio(room.engineAddress) }
        }
      }
    }
    // Address row: follow a typed host or host:port
    row {
      SettingsControlRow("Address") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
          NameField(app.audioDraft, { app.audioDraft = it }, "host or host:port", Modifier.width(140.dp)) {
            app.typing = it
          }
          Chip("follow", selected = mode == "fixed", onClick = {
            if (app.audioDraft.isNotBlank()) {
              app.followAudio(app.audioDraft.trim())
            }
          })
        }
      }
    }
    row { AudioTrimRow(a, app) }
    if (linked) row { AudioLinkedRow(a!!) }
    followRows(matchesState)
  }

  val matches by matchesState

  if (linked && matches.any { it.sample != null }) {
    SettingsRowsLabel("Clips chosen by feel")
    SettingsRows {
      matches.forEachIndexed { i, m ->
        m.sample?.let { row { SettingsValueRow("Clip ${'A' + i}", it.words.joinToString(", ")) } }
      }
    }
    // Each clip is lettered by its place in the list, whether it has a sample or not.
    matches.forEachIndexed { ch, m ->
      val s = m.sample ?: return@forEachIndexed
      if (s.sentence.isNotEmpty()) {
        SettingsNote("${'A' + ch}: ${s.sentence} (${s.words.joinToString(", ")})")
      }
    }
  }

  // Notes appear only when something is off: not linked, degraded, more than two reconnects, or
  // any unreadable message. A healthy link with up to two reconnects shows none.
  if (a != null && a.state != "off" &&
    (!linked || a.degraded || a.reconnects > 2L || a.parseErrors != 0L)
  ) {
    when {
      // A refused link is never "up" or "stalled", so it never reaches the linked branch.
      a.state == "refused" -> {
        SettingsNote(
          "${a.endpoint.removePrefix("ws://").trimEnd('/')} closed the connection: ${a.refusal ?: "no reason given"}.",
          Palette.warning,
        )
        if (a.refusal == "the host is not sharing") {
          SettingsNote("Switch on Share > This network in JSPA on that machine. Holly keeps asking and links by itself.")
        }
      }
      linked -> {
        if (a.degraded) {
          SettingsNote("Onsets arrive frame-quantised, not timestamped. It works; it is less tight.")
        }
        // Two reconnects pass silently; a third, or a single unreadable message, raises the
        // warning.
        if (a.reconnects > 2L || a.parseErrors > 0L) {
          SettingsNote("${a.reconnects} reconnects, ${a.parseErrors} unreadable messages", Palette.warning)
        }
      }
      // Reached only when not linked and not refused, so the search is still running.
      a.mode == "auto" -> SettingsNote(
        "Looking for JSPA or Rudie on this machine, then for a JSPA hosting on this network (Share > Host in JSPA). Where a network hides it, type its address and press follow.",
      )
      else -> SettingsNote("Nothing is answering at ${a.endpoint.removePrefix("ws://").trimEnd('/')} yet.")
    }
  }
}

/** The "Off" pick row of the audio link section. */
@Composable
private fun audioLinkOffRow(
    mode: String,
    app: AppState,
) {
    val active = mode == "off"
    SettingsPickRow(
        label = "Off",
        picked = active,
        onPick = remember(app) { { app.followAudio("off") } },
    )
}

/** The "auto" pick row of the audio link section: whichever engine answers. */
@Composable
private fun audioLinkAutoRow(
    mode: String,
    linked: Boolean,
    link: AudioLinkState?,
    app: AppState,
) {
    val active = mode == "auto"
    SettingsPickRow(
        label = "Whichever answers",
        picked = active,
        note = if (active && linked) {
            "${link?.engine} at ${link?.endpoint?.removePrefix("ws://")?.trimEnd('/')}"
        } else {
            "this machine, then a room on this network"
        },
        onPick = remember(app) { { app.followAudio("auto") } },
    )
}

// Trim row of the audio link section: nudges the trim in 5 ms steps, and
// offers a reset chip only while the trim is off zero.
@Composable
private fun AudioTrimRow(a: AudioLinkState?, app: AppState) {
    SettingsControlRow("Trim") {
        // With no link, the trim reads as zero and the buttons still send values from it.
        val trim = a?.trimMs ?: 0.0
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The step is added to the trim read at composition, so taps before the next
            // recomposition all send the same value.
            Chip("-5", selected = false, enabled = true, onClick = { app.trimAudio(trim - 5.0) })
            BasicText(
                fmt(trim, 0) + " ms",
                Modifier.width(48.dp),
                style = Value.copy(fontFamily = FontFamily.Monospace),
            )
            Chip("+5", selected = false, enabled = true, onClick = { app.trimAudio(trim + 5.0) })
            if (trim != 0.0) {
                Chip("0", selected = false, enabled = true, onClick = { app.trimAudio(0.0) })
            }
        }
    }
}

// Shown once a link is up: engine, endpoint without the scheme and trailing
// slashes, and the tempo it reports.
@Composable
private fun AudioLinkedRow(a: AudioLinkState) {
    SettingsValueRow(
        "Linked",
        "${a.engine} at ${a.endpoint.removePrefix("ws://").trimEnd('/')}, ${fmt(a.bpm, 1)} bpm",
    )
}

// One row per channel whose clip follows a sample; channels are lettered A, B, C.
private fun SettingsRowsScope.followRows(matches: State<List<ClipMatches>>) {
    matches.value.forEachIndexed { ch, m ->
        val s = m.sample ?: return@forEachIndexed
        row {
            // The sample number is shown from one, so audio 0 reads "follows 1".
            SettingsValueRow("${'A' + ch} follows ${m.audio + 1}", s.name)
        }
    }
}

// --------------------------------------------------------------------- listen

/**
 * The audio input settings: what the local input device is listening to and which input it uses,
 * together with the engine's live lamp and onset count for that input.
 */
@Composable
private fun AudioInSection(app: AppState) {
    val settings = app.client.audioInput.collectAsState()
    val device = LocalAudioInput.current
    // Without a device, these read as empty strings and an empty list, and problem stays null, so
    // the rows and notes below still render.
    val listening = (device?.listening?.collectAsState())?.value ?: ""
    val current = (device?.device?.collectAsState())?.value ?: ""
    val inputs = (device?.inputs?.collectAsState())?.value ?: emptyList()
    val problem = (device?.problem?.collectAsState())?.value
    val telemetry = app.client.telemetry
    // Keyed on telemetry, so a new telemetry object rebuilds both derived values. A missing input
    // reads as not live with zero onsets.
    val live = remember(telemetry) { derivedStateOf { telemetry.input?.live ?: false } }
    val onsets = remember(telemetry) { derivedStateOf { telemetry.input?.onsets ?: 0L } }

    // Runs again whenever the composition-local device changes, and does nothing when it is null.
    LaunchedEffect(device) { device?.refreshInputs(false) }

    SettingsRowsLabel("Listen")
    SettingsRows { audioInRows(device, inputs, listening, current, live, onsets, settings, app) }
    problem?.let { SettingsNote(it, Palette.warning) }
    // The null device is tested first, so the engine-side note wins whatever listening holds.
    SettingsNote(when {
        device == null -> "This engine opens its own input on its machine."
        listening == "tab" ->
            "Chrome asks which tab: tick \"Also share tab audio\". engine.example/app in another tab drives this one."
        else -> "A soundcard's line in works as it is. For this machine's own sound (a player app), route it to a loopback input such as BlackHole and choose that. Tempo and the bar come from the clock: TAP it."
    })
}

private fun SettingsRowsScope.audioInRows(
    device: AudioInputDevice?,
    inputs: List<AudioInputOption>,
    listening: String,
    current: String,
    live: State<Boolean>,
    onsets: State<Long>,
    settingsState: State<AudioInputSettings?>,
    app: AppState,
) {
    row { inputStatusRow(live, onsets) }
    // Rows for the known input device and its selectable inputs.
    if (device != null) {
        row { audioInputOffRow(listening, device) }
        row { chooseInputRow(device) }
        inputs.forEach { input ->
            row { audioInputOptionRow(listening, input, current, device, live, onsets) }
        }
        row { anotherTabRow(listening, device, live, onsets) }
    }
    // Null settings fall back to defaults, so the gain and threshold rows still render.
    val s = settingsState.value ?: AudioInputSettings()
    row { gainRow(app, s) }
    row { onsetsRow(app, s) }
}

@Composable
private fun audioInputOffRow(
    listening: String,
    device: AudioInputDevice,
) {
    // Off is selected whenever listening is empty, so it also shows as selected before any input
    // was ever chosen.
    SettingsPickRow(
        label = "Off",
        picked = listening.isEmpty(),
        note = null,
        inset = false,
    ) {
        device.stop()
    }
}

@Composable
private fun chooseInputRow(device: AudioInputDevice) {
    SettingsActionRow(
        label = "Choose an input",
        note = "the browser asks first",
    ) {
        device.refreshInputs(unlock = true)
    }
}

@Composable
private fun audioInputOptionRow(
    listening: String,
    input: AudioInputOption,
    current: String?,
    device: AudioInputDevice,
    live: State<Boolean>,
    onsets: State<Long>,
) {
    // Both must hold: a matching id alone stays unselected while listening to another tab.
    val selected = listening == "input" && input.id == current
    SettingsPickRow(
        label = input.label,
        picked = selected,
        // Only the selected input shows its onset count.
        note =
            if (selected) {
                if (live.value) "${onsets.value} onsets" else "silent"
            } else {
                null
            },
        inset = false,
    ) {
        device.listen("input", input.id)
    }
}

@Composable
private fun anotherTabRow(
    listening: String,
    device: AudioInputDevice,
    live: State<Boolean>,
    onsets: State<Long>,
) {
    SettingsPickRow(
        label = "Another tab",
        picked = listening == "tab",
        note = if (listening == "tab") if (live.value) "${onsets.value} onsets" else "silent" else "Chrome and Edge",
        inset = false,
    ) {
        device.listen("tab")
    }
}

@Composable
private fun inputStatusRow(
    live: State<Boolean>,
    onsets: State<Long>,
) {
    // Reading both State values here recomposes this row when either changes; once live turns
    // false, the onset count is hidden behind "nothing arriving".
    SettingsValueRow(
        label = "Input",
        value = if (live.value) "listening, ${onsets.value} onsets" else "nothing arriving",
    )
}

/** Gain step chips with the current gain in dB, plus a reset chip when the gain isn't unity. */
@Composable
private fun gainButtonsRow(app: AppState, settings: AudioInputSettings) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    // The gain chips move the value by a factor of 2. This equals 6.02dB.
    Chip("-6", false, enabled = true) {
      app.client.setAudioInput(settings.gain / 2.0)
    }
    // Indicate the current value in dB.
    val db = 20.0 * log10(max(settings.gain, 0.0001))
    // A gain of 0.0001 or less shows as -80 dB, keeping log10 away from zero.
    BasicText(
      "${fmt(db, 0)} dB",
      modifier = Modifier.width(48.dp),
      style = Value.copy(fontFamily = FontFamily.Monospace),
    )
    Chip("+6", false, enabled = true) {
      app.client.setAudioInput(settings.gain * 2.0)
    }
    // Exact comparison works because halving and doubling by 2 are exact in binary floating point,
    // so -6 then +6 returns to exactly 1.0.
    if (settings.gain != 1.0) {
      Chip("0", false, enabled = true) { app.client.setAudioInput(1.0) }
    }
  }
}

/** The "Gain" settings row holding the gain chips. */
@Composable
private fun gainRow(app: AppState, settings: AudioInputSettings) {
  SettingsControlRow("Gain") {
    gainButtonsRow(app, settings)
  }
}

@Composable
private fun onsetsThresholdButtons(app: AppState, s: AudioInputSettings) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Lower the trigger threshold to fire on softer hits. Step 0.5.
        Chip("-", onClick = { app.client.setAudioInput(threshold = s.threshold - 0.5) })
        // The monospace font and fixed width keep the "+" chip from shifting as the digits change.
        BasicText(
            fmt(s.threshold, 1),
            style = Value.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier.width(36.dp),
        )
        // This sends an absolute value built from the threshold shown at composition, so 3.0
        // becomes 3.5.
        Chip("+", onClick = { app.client.setAudioInput(threshold = s.threshold + 0.5) })
    }
}

@Composable
private fun onsetsRow(app: AppState, s: AudioInputSettings) {
    SettingsControlRow("Onsets at", "lower fires on softer hits") {
        onsetsThresholdButtons(app, s)
    }
}

// --------------------------------------------------------------------- MIDI

/**
 * This engine's MIDI inputs, and the controls bound to them.
 */
@Composable
private fun MidiPage(app: AppState) {
    val midi = app.client.midi.collectAsState()
    val rack = app.client.rack.collectAsState()

    SettingsRowsLabel("Inputs")
    SettingsRows { midiInputRows(midi, this) }

    SettingsRowsLabel("Bound")
    SettingsRows { midiBoundRows(midi, rack, app, this) }

    SettingsNote("To bind a control: press a dial's + , choose learn, then move the control.")
}

@Composable
private fun midiInputRow(name: String) =
    SettingsValueRow(name, "open")

private fun midiInputRows(midi: State<MidiState>, scope: SettingsRowsScope) = with(scope) {
    // With no inputs, only this message row appears, because the loop below adds none.
    if (midi.value.inputs.isEmpty()) {
        row {
            androidx.compose.material3.Text(
                "No MIDI input device found.",
                color = Palette.dim,
                style = androidx.compose.ui.text.TextStyle(
                    fontFamily = FontFamily.Monospace,
                    fontSize = androidx.compose.ui.unit.TextUnit(11f, androidx.compose.ui.unit.TextUnitType.Sp),
                ),
                modifier = androidx.compose.ui.Modifier.padding(14.dp),
            )
        }
    }
    midi.value.inputs.forEach { name ->
        row { midiInputRow(name) }
    }
}

// MIDI bindings list: one row per binding, with its slot label, description and a chip
// that clears the binding.
private fun midiBoundRows(
    midi: State<MidiState>,
    rack: State<RackState>,
    app: AppState,
    scope: SettingsRowsScope,
) = with(scope) {
    // With no bindings, only this placeholder row is shown, because the loop below adds nothing.
    if (midi.value.bindings.isEmpty()) {
        row { RowLabel("no bindings yet") }
    }
    midi.value.bindings.forEach { b ->
        row {
            // The master chain is shown as "M", other chains as letters from 'A'.
            val where = if (b.at.channel == rack.value.masterChain) "M"
            else ('A' + b.at.channel).toString()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = ROW_PAD_H, vertical = ROW_PAD_V - 3.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Slots are shown 1-based, so channel 1 slot 0 reads "B1" unless it is the master
                // chain. The weighted label takes the width left over by the note and the chip.
                RowLabel("$where${b.at.slot + 1}  ${b.key}", Modifier.weight(1f))
                // One line only, so a long description cannot make the row taller.
                BasicText(b.describes, style = Note, maxLines = 1)
                // The binding is cleared by its own index, not by its position in this list.
                Chip("x", tint = Palette.error, onClick = { app.client.clearMidiBinding(b.index) })
            }
        }
    }
}

// ---------------------------------------------------------------------------
//  Theme
// ---------------------------------------------------------------------------

@Suppress("SpreadOperator")
@Composable
private fun ThemePage(app: AppState) {
    // Each def lands in exactly one group, split by its section flag.
    val pairs = listOf("Panels" to CARD_DEFS.filter { it.section }, "Effects" to CARD_DEFS.filter { !it.section })
    for ((heading, defs) in pairs) {
        SettingsRowsLabel(heading)
        SettingsCard { themeCards(defs, app) }
    }
    if (app.theme.anyChanged) SettingsRows { resetRow(app) }
}

// One row per card: its label in its current colour, a swatch per choice, and a reset chip once changed.
@Composable
private fun themeCards(defs: List<CardDef>, app: AppState) {
    defs.forEach { def ->
        val now = app.theme.colour(def.key)
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 84 dp width on one line keeps every row's swatches starting at the same
            // offset, whatever the label's length.
            BasicText(
                def.label.uppercase(),
                style = FieldLabel.copy(color = now, fontWeight = FontWeight.Bold),
                modifier = Modifier.width(84.dp),
                maxLines = 1,
            )
            CARD_SWATCHES.forEach { swatch ->
                val selected = swatch == now
                // A swatch is bordered only when it equals the card's current colour, so if that
                // colour isn't one of CARD_SWATCHES no swatch is marked. Clipping comes before the
                // background so the fill takes the rounded corners.
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(swatch)
                        .then(
                            if (selected) Modifier.border(2.dp, Palette.ink, RoundedCornerShape(3.dp))
                            else Modifier,
                        )
                        .clickable { app.theme.set(def.key, swatch) },
                )
            }
            // The chip stays hidden while the key is unchanged; it resets just this card by
            // passing null instead of a swatch.
            if (app.theme.changed(def.key)) {
                Chip(
                    label = "reset",
                    selected = false,
                    enabled = true,
                    onClick = { app.theme.set(def.key, null) },
                )
            }
        }
    }
}

private fun SettingsRowsScope.resetRow(app: AppState) = row {
    SettingsActionRow(
        label = "Reset every card",
        onTap = { app.theme.reset() },
        tint = Palette.error,
    )
}

// ---------------------------------------------------------------------------
//  Keys
// ---------------------------------------------------------------------------

@Suppress("SpreadOperator")
@Composable
private fun KeysPage() {
    SettingsRows { keysRows() }
    SettingsNote("Dial: drag up and down, Shift for fine, double press for its default, the wheel in steps.")
    SettingsNote("Pad: press to go there; Shift drags from where it is, a fifth as far.")
}

private fun SettingsRowsScope.keysRows() {
    // Rows show in this list's order.
    listOf(
        "1 to 0" to "fire that clip onto the aimed channel",
        "A / B" to "aim at a channel",
        "space" to "play or pause the aimed channel",
        "Esc" to "close this drawer",
    ).forEach { (keys, does) ->
        row { SettingsValueRow(keys, does) }
    }
}

// ── About: status + diagnostics + desktop pointer ──────────────────────────

@Suppress("SpreadOperator")
@Composable
private fun AboutPage(app: AppState, engineStatus: String, engineLog: EngineLog?) {
    // The State object itself is kept because aboutEngineRows takes it, while `link` below reads a
    // snapshot of it for this page.
    val linkState = app.client.link.collectAsState()
    val link by linkState
    val clipboard = LocalClipboardManager.current
    val uri = LocalUriHandler.current
    // remember keeps the copied flag across recompositions, and it is passed as State so the rows
    // can set it.
    val copiedState = remember { mutableStateOf(false) }
    // An empty host counts as absent. With no host, "On" shows "this page" when connected,
    // otherwise null.
    val facts = listOf(
        "App" to "0.6 (d1b4011)",
        "Engine build" to (link.build ?: if (link.connected) "connected" else "no engine"),
        "Release" to link.release,
        "On" to (link.host?.takeIf { it.isNotEmpty() }
            ?: if (link.connected) "this page" else null),
        "Started" to engineStatus.ifEmpty { null },
        "Last refusal" to link.lastError,
    )

    val updater = LocalAppUpdater.current
    if (updater != null) UpdatePanel(app, updater)

    // Shown only when there is no account.
    if (LocalAccount.current == null) {
        SettingsRows { aboutUriRows(uri, this) }
        SettingsNote("The desktop app runs the engine on this machine: the full resolution, a projector window, MIDI and the audio link to JSPA.")
    }

    SettingsRows { aboutEngineRows(engineStatus, linkState, facts, engineLog, clipboard, copiedState, this) }
    link.lastError?.let {
        SettingsNote("Last refusal from the engine: $it", Palette.warning)
    }

    // The log section appears only for a log that is ours and has lines.
    if (engineLog != null && engineLog.ours && engineLog.lines.isNotEmpty()) {
        SettingsSection(app, "Engine log") { AboutPageLines(engineLog) }
    }

    Box(Modifier.height(8.dp))
}

private fun aboutUriRows(uri: UriHandler, scope: SettingsRowsScope) = with(scope) {
    row {
        // A failure to open the link is swallowed, so the tap does nothing instead of
        // crashing.
        SettingsActionRow(
            label = "Get the desktop app",
            note = "Mac and Linux, on desktop.example",
            onTap = {
                runCatching { uri.openUri(DESKTOP_PAGE) }
            },
        )
    }
}

private fun aboutEngineRows(
    engineStatus: String,
    linkState: State<LinkState>,
    facts: List<Pair<String, String?>>,
    engineLog: EngineLog?,
    clipboard: ClipboardManager,
    copiedState: MutableState<Boolean>,
    scope: SettingsRowsScope,
) = with(scope) {
    val link by linkState
    var copied by copiedState
    row { SettingsValueRow("App", "Holly") }
    row {
        SettingsValueRow(
            "Engine",
            when {
                // When disconnected, build and release are ignored and the row uses the
                // error colour. Otherwise a missing build shows "?" and a "dev" release is
                // dropped, e.g. build 12 with release "1.4" gives "build 12, 1.4".
                !link.connected -> "not running"
                else -> "build ${link.build ?: "?"}" +
                    (link.release?.takeIf { it != "dev" }?.let { ", $it" } ?: "")
            },
            Palette.error.takeIf { !link.connected },
        )
    }
    // An empty host counts as absent, so no row appears.
    link.host?.ifEmpty { null }?.let {
        row { SettingsValueRow("On", it) }
    }
    if (engineStatus.isNotEmpty()) {
        row { SettingsValueRow("Started", engineStatus) }
    }

    // Copy-able bug-report details: the facts and the engine log's last lines.
    row {
        SettingsActionRow(
            label = "Copy details for a bug report",
            note = if (copied) "copied"
            else "the build, the engine's facts and its last lines",
        ) {
            val text = buildString {
                appendLine("Holly")
                for ((k, v) in facts) {
                    // Null values print as "-".
                    appendLine("$k: ${v ?: "-"}")
                }
                // Only the last 40 lines go in. A null log or an empty list adds no
                // "Engine log:" heading at all.
                val recent = engineLog?.lines?.takeLast(40)
                if (!recent.isNullOrEmpty()) {
                    appendLine()
                    appendLine("Engine log:")
                    recent.forEach { appendLine(it) }
                }
            }
            // Records whether the copy actually succeeded, so a failing clipboard never
            // shows "copied". The flag is remembered, so it stays "copied" until this page
            // leaves composition.
            copied = runCatching { clipboard.setText(AnnotatedString(text)) }.isSuccess
        }
    }
}

// The about page's engine log: its last 14 lines, one line each, in readout type.
@Composable
private fun AboutPageLines(log: EngineLog) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(Palette.surface0)
            .padding(8.dp),
    ) {
        // Fewer than 14 lines shows them all; maxLines keeps a long line from wrapping.
        for (line in log.lines.takeLast(14)) {
            BasicText(line, style = Type.readout.copy(color = Palette.dim), maxLines = 1)
        }
    }
}

// --------------------------------------------------------------------- update

@Composable
private fun UpdatePanel(app: AppState, updater: AppUpdater) {
    val scope = rememberCoroutineScope()
    val state = app.update

    // Seeded from the updater, so a panel opened while an update is being applied shows it as working.
    val working = remember { mutableStateOf(updater.applying) }
    val problem = remember { mutableStateOf<String?>(null) }

    // The release state decides both the words shown and their tint.
    val (words, tint) = when (state) {
        is Releases.State.Current -> "up to date" to Palette.success
        is Releases.State.Available -> "${state.name} is out" to Palette.warning
        is Releases.State.NotForThisMachine -> "a newer build is out, not for this machine" to Palette.dim
        is Releases.State.Failed -> "could not check" to Palette.dim
        else -> "checking\u2026" to Palette.dim
    }
    SettingsRows { updatePanelRows(state, words, tint, updater, scope, working, problem, this) }
    (state as? Releases.State.Failed)?.let {
        SettingsNote("Could not ask the site: ${it.why}. Holly plays regardless; this only decides whether an update is offered.")
    }
    problem.value?.let { SettingsNote(it, Palette.warning) }
}

// The update panel's rows: the running version, then an update action when a release is available.
private fun updatePanelRows(
    state: Releases.State,
    words: String,
    tint: Color,
    updater: AppUpdater,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    settingsRowScope: SettingsRowsScope,
) {
    settingsRowScope.row {
        SettingsValueRow("Holly 0.6", words, tint)
    }
    // Any state other than Available shows only the version row.
    val available = state as? Releases.State.Available ?: return
    settingsRowScope.row {
        SettingsActionRow(
            label = if (working.value) "Updating…" else "Update to ${available.name}",
            note = when {
                // Size is whole megabytes rounded down, so 15,728,640 bytes reads "15 MB" and
                // anything under 1 MB reads "0 MB".
                !updater.canApply -> "this copy cannot replace itself"
                else -> "${available.bytes / (1024 * 1024)} MB; Holly quits, is replaced and starts again"
            },
            enabled = updater.canApply && !working.value,
            onTap = remember(updater, scope, available) {
                {
                    // Both flags are rechecked here so a repeat tap, or an update already
                    // applying, never launches a second install.
                    if (!working.value && !updater.applying) {
                        // Set before launching, so a tap before the coroutine starts still sees
                        // it.
                        working.value = true
                        problem.value = null
                        scope.launch { applyUpdate(updater, available, problem, working) }
                    }
                }
            },
        )
    }
}

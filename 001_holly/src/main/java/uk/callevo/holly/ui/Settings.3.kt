package uk.callevo.holly.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.StateFlow
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.FoundRoom
import uk.callevo.holly.shell.Account

/** Rooms found to follow, offered in the audio link section. */
private val LocalAudioRooms = staticCompositionLocalOf<StateFlow<List<FoundRoom>>?> { null }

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

  SettingsRows {
    when {
      pass == null -> {
        Row("Your Corvale account", "not signed in", sub = true)
        Row(
          waiting?.let { "Opening your browser…" } ?: "Sign in",
          "sign-in.corvale.example",
        ) { account.signIn() }
      }
      // A handle, when present, is shown in place of the plain "signed in".
      pass.handle != null -> {
        Row("Your Corvale account", pass.handle)
        Row("Sign out", "other rooms only", sub = true) { account.signOut() }
      }
      pass.plan == "beta" -> {
        Row("Your Corvale account", "signed in")
        Row("Sign out", "other rooms only", sub = true) { account.signOut() }
      }
      else -> {
        Row("Your Corvale account", "signed in")
        Row("Sign out", "other rooms only", sub = true) { account.signOut() }
      }
    }
    Row("Open-sourced rooms", "on, no sign-in needed")
  }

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
  val mode = a?.mode ?: "off"
  // With no provider the local is null, so no rooms are offered.
  val rooms = LocalAudioRooms.current?.collectAsState()?.value ?: emptyList()

  SettingsRowsLabel("Follow an audio engine")
  SettingsRows {
    val caption = when {
      a?.originFellBack == true -> "offline, looked anyway"
      // Reached only when the previous branches left origin non-null.
      a?.origin != null -> a!!.origin!!
      a == null -> "this engine has no audio link"
      mode == "auto" -> "off"
      else -> "named by hand"
    }
    Row("Where it looks", caption, sub = true)
    if (mode == "auto") {
      Row("Look on this machine", "Rudie or JSPA, then this network")
    } else {
      Row("Look on this machine and this network", "for anything answering")
    }
    if (!linked) {
      for (room in rooms) {
        // Stage is counted from zero here, so stage 0 reads as "stage 1".
        Row(
          "+ ${room.name.ifEmpty { "An audio engine" }}",
          "sharing on this machine, stage ${room.stage + 1}",
        ) { app.client.setAudioLink("manual", room.endpoint) }
      }
    }
    Row(
      "Skip the search",
      if (mode == "auto") "off" else "on",
      sub = true,
    ) { app.client.setAudioLink("auto", app.url) }
  }

  val matches by app.client.clipMatches.collectAsState()

  if (linked && matches.any { it.sample != null }) {
    SettingsRowsLabel("Clips chosen by feel")
    SettingsRows {
      matches.forEachIndexed { i, m ->
        m.sample?.let { Row("Clip ${'A' + i}", it.words.joinToString(", ")) }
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

package uk.callevo.holly.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.AudioLinkState
import uk.callevo.holly.net.ChannelFollow
import uk.callevo.holly.net.LiveSource

private val LiveShape = RoundedCornerShape(3.dp)

/** A LIVE source's tone: frames still moving vs. hurting (stalled/lost/refused)
 *  vs. still waiting/unknown. */
internal fun liveTone(state: String?): LiveTone = when (state) {
    "stalled", "lost", "refused" -> LiveTone.ATTENTION
    "live" -> LiveTone.GOOD
    else -> LiveTone.NEUTRAL
}

/** The reason, where there is one worth a glance: stalled → frames stopped;
 *  connecting → the first frame being waited on; lost/refused → what to do
 *  about it. `null` = nothing to add to the line. */
internal fun liveNote(live: LiveSource): String? = when (live.state) {
    "stalled" -> "no new frames: holding the last one"
    "connecting" ->
        if (live.isFeed) "waiting for JSPA's first frame" else "waiting for the camera's first frame"
    "lost" ->
        if (live.isFeed) "JSPA went away: holding the last frame, retrying" else
            "the camera is gone: holding the last frame"
    "refused" ->
        if (live.isFeed) "in JSPA: Settings > Video out > This network" else "the camera refused"
    // A missing state gets a note, but an unrecognised state string gets none.
    null -> "the engine has not said how it is going"
    else -> null
}

/** What this channel's live source is showing: `camera` or `jspa N panel`.
 *  A channel that merely *follows* is told from one that asked for a channel. */
internal fun liveShows(live: LiveSource, follow: ChannelFollow?): String = when {
    // A long device name is cut to its first 18 characters to keep the readout on one line.
    !live.isFeed -> "camera" + (live.device?.let { " " + it.take(18) } ?: "")
    else -> {
        // An unknown panel still shows as "?", so the line keeps its shape.
        val panel = live.panel ?: "?"
        val named = live.jspaChannel
        when {
            // An explicitly named channel wins over any follow setting for the same channel.
            named != null -> "jspa ${named + 1} $panel"
            // Channels are zero-based here and shown one-based: following audio 0 reads "jspa 1
            // <panel> · follows".
            follow?.following == true -> "jspa ${follow.audio + 1} $panel · follows"
            else -> "jspa focused $panel"
        }
    }
}

/** What a channel may choose to become: "follow" first, then one choice per
 *  channel the audio link offers for [current]. */
internal fun feedChoices(
    link: AudioLinkState?,
    follow: ChannelFollow?,
    current: Int? = null,
): List<FeedChoice> =
    listOf(
        FeedChoice(
            null,
            if (follow?.following == true) "follows channel ${follow.audio + 1}"
            else "follows: JSPA's focused channel",
        ),
    ) + (link?.offeredChannels(current ?: -1).orEmpty()).map { ch ->
        FeedChoice(ch, followLabel(ch, link?.samples?.getOrNull(ch), link?.isInUse(ch) != false))
    }

/** A JSPA channel's label: one-based, with the sample it follows, marked idle when not in use. */
internal fun followLabel(channel: Int, sample: String?, inUse: Boolean): String =
    "jspa ${channel + 1}" + (sample?.let { " \u00b7 $it" } ?: "") + if (inUse) "" else " (idle)"

private fun toneColour(tone: LiveTone): Color = when (tone) {
    LiveTone.GOOD -> Palette.success
    LiveTone.ATTENTION -> Palette.warning
    LiveTone.NEUTRAL -> Palette.info
}

/** clip / jspa selector + fit chip. Shown when the engine accepted the feed
 *  verb, or when a live source is already up.
 *
 *  The fit chip only appears once there's something to fit. */
@Composable
fun SourceSelector(app: AppState, channel: Int, live: LiveSource?) {
    val link by app.client.link.collectAsState()
    // Once a live source is up the selector stays visible even without the "feed" verb, so there
    // is still a way back to the clip.
    if (!link.can("feed") && live == null) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Selected when there is no live source: the clip is already the thing on screen.
        Chip(
            "clip",
            live == null,
            Modifier.width(34.dp).height(18.dp).testTag("source-clip-$channel"),
        ) { if (live != null) app.client.showClip(channel) }
        // Tapping "jspa" while a feed is already showing does nothing. Switching JSPA channel goes
        // through the row's menu instead.
        Chip(
            "jspa",
            live?.isFeed == true,
            Modifier.width(34.dp).height(18.dp).testTag("source-jspa-$channel"),
        ) { if (live == null || !live.isFeed) app.client.showFeed(channel) }
        if (live != null) {
            val sources by app.client.sources.collectAsState()
            // With no source entry for this channel the chip reads "fit". Tapping it asks for
            // nextFit of that, so "fit" → "fill".
            val fit = sources.getOrNull(channel)?.fit ?: "fit"
            Spacer(Modifier.weight(1f))
            Chip(
                fit,
                true,
                Modifier.width(52.dp).height(18.dp).testTag("live-fit-$channel"),
            ) { app.client.setFit(channel, nextFit(fit)) }
        }
    }
}

/** The mixer-row live readout: state pill + what is showing (+ a note when there
 *  is one). */
@Composable
fun LiveSourceRow(app: AppState, channel: Int, live: LiveSource) {
    val follows by app.client.follow.collectAsState()
    val tone = toneColour(liveTone(live.state))
    // Keyed on channel so an open menu does not carry over when this row is reused for another
    // channel.
    var menuOpen by remember(channel) { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        BasicText(
            (live.state ?: "?").uppercase(),
            Modifier
                .clip(LiveShape)
                .border(1.dp, tone.copy(alpha = 0.6f), LiveShape)
                .padding(horizontal = 4.dp, vertical = 1.dp)
                .testTag("live-state-$channel"),
            style = Type.label.copy(color = tone),
        )
        // For a feed, tapping the descriptor opens the menu of feeds to switch to.
        Box(Modifier.weight(1f)) {
            // The ▾ marks that the text opens a menu. It appears only for a feed, the only case
            // made clickable below.
            val shown = liveShows(live, follows.getOrNull(channel)) + if (live.isFeed) " ▾" else ""
            val modifier = Modifier.testTag("live-shows-$channel")
                .let { if (live.isFeed) it.clickable { menuOpen = true } else it }
            BasicText(
                shown,
                modifier,
                style = Type.readout,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (menuOpen) FeedMenu(app, channel, live) { menuOpen = false }
        }
    }
    // Only the attention tone colours the note; the rest stay faint.
    liveNote(live)?.let { note ->
        BasicText(
            note,
            Modifier.testTag("live-note-$channel"),
            style = Type.label.copy(
                color = if (liveTone(live.state) == LiveTone.ATTENTION) tone else Palette.faint,
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** fit → fill → stretch → fit; anything unknown starts over at fit. */
internal fun nextFit(fit: String): String = when (fit) {
    "fit" -> "fill"
    "fill" -> "stretch"
    else -> "fit"
}

/** The popup that picks which JSPA channel this channel shows, or to follow. */
@Composable
private fun FeedMenu(app: AppState, ch: Int, mine: LiveSource, onDismiss: () -> Unit) {
    val follows by app.client.follow.collectAsState()
    val audio by app.client.audioLink.collectAsState()
    PopupMenu(onDismiss, width = 240.dp) {
        // Channel index as a letter: 0 → "A", 2 → "C".
        MenuHeading("SHOW JSPA ON ${'A' + ch}")
        // When this source names no JSPA channel, its null jspaChannel matches the "follow"
        // choice's null, so the follow row is marked current. Inside feedChoices that null becomes
        // -1 for offeredChannels.
        feedChoices(audio, follows.getOrNull(ch), mine.jspaChannel).forEach { c ->
            MenuRow(
                c.label,
                c.jspaChannel?.let { "feed-ch$it" } ?: "feed-follow",
                lit = mine.jspaChannel == c.jspaChannel,
            ) {
                // The popup closes first, then the request goes out. Picking the row already
                // marked current still sends showFeed again.
                onDismiss()
                app.client.showFeed(ch, c.jspaChannel)
            }
        }
    }
}

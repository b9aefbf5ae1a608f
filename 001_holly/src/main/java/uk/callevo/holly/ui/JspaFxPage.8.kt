package uk.callevo.holly.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.math.exp
import kotlin.math.ln
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JspaEffect
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.net.AudioLinkState
import uk.callevo.holly.net.ChannelFollow
import uk.callevo.holly.net.JspaFxLink
import uk.callevo.holly.net.JspaParam
import uk.callevo.holly.net.RackState

// A beat-based source driving a bar-based target moves a quarter as far.
fun followScale(from: JspaParam?, to: EngineParam): Double =
    if (from?.unit == "beats" && to.unit.trim() == "bar") 0.25 else 1.0

// The master chain is shown as "M", the others as letters from "A".
private fun chainName(rack: RackState, row: Int): String =
    if (row == rack.masterChain) "M" else ('A' + row).toString()

// Audio channel a chain follows, or -1 when it follows nothing.
private fun followed(follow: List<ChannelFollow>, ch: Int): Int =
    follow.getOrNull(ch)?.audio ?: -1

// True when the followed audio channel has one of the effect's modules (or the effect itself) engaged.
private fun sounding(follow: List<ChannelFollow>, link: AudioLinkState?, e: JspaEffect, ch: Int): Boolean {
    val audio = followed(follow, ch)
    if (audio >= 0) {
        // A missing link, engaged list or channel entry counts as not sounding, because null never
        // equals true.
        if (link?.engaged?.getOrNull(audio)?.any { it in e.modules || it == e.id } == true) {
            return true
        }
    }
    return false
}

private fun followLabel(rack: RackState, follow: List<ChannelFollow>, ch: Int): CharSequence {
    val it = followed(follow, ch)
    // Audio channels are shown one-based, so audio 0 reads "jspa 1".
    return "${chainName(rack, ch)} \u2190 ${if (it < 0) "nothing" else "jspa ${it + 1}"}"
}

private fun toggleOpened(opened: MutableState<Set<String>>, e: JspaEffect) {
    // Assigns a new set rather than changing the old one, so the state sees the change.
    opened.value = if (e.id in opened.value) opened.value - e.id else opened.value + e.id
}

private fun SettingsRowsScope.effectRows(app: AppState, e: JspaEffect, l: JspaFxLink, table: State<List<JspaParam>>) {
    if (e.id == "stutter") {
        stutterRows(app)
    }
    if (e.id == "filter") {
        row { FilterGate(app, l) }
    }
    if (l.noSlot.isNotEmpty()) {
        row {
            SettingsTextRow(
                "No empty slot for ${l.noSlot.joinToString(", ")}: free one on that chain.",
                Palette.warning,
            )
        }
    }
    row { LayerEditor(app, e, l, table.value) }
}

// Filter frequencies are mapped logarithmically from 20 Hz over the given span.
private fun toNorm(span: Double, hz: Double): Double =
    (ln(hz / 20.0) / span).coerceIn(0.0, 1.0)

/**
 * Inverse of toNorm, but the input is not clamped. With span = ln(1000), n = 1 gives 20 kHz.
 */
private fun toHz(span: Double, n: Double): Double =
    20.0 * exp(n * span)

/**
 * Both branches truncate rather than round: 1550 Hz shows as "1.5 kHz" and 999.9 Hz as "999 Hz".
 */
private fun said(hz: Double): String =
    if (hz >= 1000.0) "${(hz / 100).toInt() / 10.0} kHz" else "${hz.toInt()} Hz"

package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.ModState

/**
 * GeneratorChoice is a compact dropdown chooser for a modulation generator's
 * setting. An LFO that is not beat-synced also gets a rate fader beneath it.
 */
@Composable
private fun GeneratorChoice(app: AppState, name: String, mod: ModState) {
    val state = generatorSetting(name, mod)
    // If there is no setting for this generator, nothing is drawn, and that includes the rate
    // fader.
    if (state == null) return
    // The index is the number after "lfo", so "lfo2" gives 2. Any other name, or a suffix that is
    // not a number, gives null, which leaves out the rate fader.
    val lfo = if (name.startsWith("lfo")) name.removePrefix("lfo").toIntOrNull() else null
    // Keyed on name, so the open state starts closed again when the generator changes.
    val choosing = remember(name) { mutableStateOf(false) }
    Box(Modifier.padding(start = 28.dp), contentAlignment = Alignment.TopStart) {
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(3.dp))
                .background(Palette.surface0.copy(alpha = 0.5f))
                .testTag("generator-$name")
                .clickable { choosing.value = !choosing.value }
                .padding(horizontal = 4.dp, vertical = 1.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(state, Modifier.weight(1f), Type.label.copy(color = Palette.ink.copy(alpha = 0.8f)), maxLines = 1)
            BasicText("▾", style = Type.label)
        }
        if (choosing.value) {
            PopupMenu(onDismiss = { choosing.value = false }, width = 150.dp) {
                popupMenuContent(lfo, mod, choosing, app, this)
            }
        }
    }
    val rate = if (lfo != null) mod.lfoRates.getOrNull(lfo) else null
    // The fader appears only when the LFO is not beat-synced, meaning its beats value is 0.0 or
    // absent. A rate with no matching beats entry counts as unsynced.
    if (lfo != null && rate != null && (mod.lfoBeats.getOrNull(lfo) ?: 0.0) == 0.0) {
        Fader(
            value = lfoToFader(rate),
            onChange = remember(app, lfo) { { value -> onLfoRateChanged(app, lfo, value) } },
            modifier = Modifier.padding(start = 28.dp).fillMaxWidth().height(13.dp).testTag("rate-$name"),
            color = Palette.lane,
        )
    }
}

/**
 * UrlBanner is a thin strip of mini waveforms: one for the whole mix, then one
 * per client row together with that row's effect freeze and mute toggles.
 */
@Composable
private fun UrlBanner(app: AppState, editID: String?) {
    val rows = app.clientRows()
    // Rows with no snippet add nothing, so the mix URL depends only on rows that have a stream id.
    val tracks = rows.mapNotNull { row -> row.snippet?.id }.joinToString(",")
    val mixURL = operationalWaveformMixURL(tracks)

    fun waveformURL(id: String?): String? {
        // There is deliberately no whole-project waveform fallback: a row
        // without its own track gets no URL.
        return if (id != null && !app.client.disconnected) waveformStreamURL(id) else null
    }
    val rowURLs = rows.map { row -> waveformURL(row.snippet?.id) }
    // Null entries become "-" so the key still shows which positions lack a URL. For example, [a,
    // null] gives "a,-", which differs from [null, a].
    val rowURLKey = rowURLs.joinToString(",") { url -> url ?: "-" }
    // Re-run whenever the mix URL or any row URL changes.
    LaunchedEffect(app, mixURL, rowURLKey) { app.ensureWaveforms(mixURL, rowURLs) }

    Row(
        Modifier.fillMaxWidth().background(Palette.surface0).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val mixURLs = remember(app, mixURL) { mixWaveformSource(app.client.appHttpURL, mixURL) }
        val mixProvider = rememberWaveformProvider(mixURLs, app.waveforms)
        // The mix waveform comes first in the strip.
        MiniWave(
            modifier = Modifier.width(220.dp).height(18.dp).testTag("mix-waveform"),
            waveformURL = mixURL,
            color = Palette.mix,
            waveformProvider = mixProvider,
            now = { app.wavePlayhead(mixURL) },
        )
        Spacer(Modifier.width(8.dp))
        BasicText(
            "mixed waveform",
            style = Type.label.copy(color = Palette.ink.copy(alpha = 0.6f)),
            modifier = Modifier.testTag("mix-waveform-status"),
        )

        if (rows.isNotEmpty()) {
            Spacer(Modifier.width(12.dp))
            rows.forEachIndexed { position, row ->
                key(row.snippet?.id ?: "pending") {
                    val id = row.snippet?.id
                    // rowURLs is mapped from the same rows list, so position indexes it directly.
                    val url = rowURLs[position]
                    // Rebuilt whenever this row's URL changes, including when it becomes null on
                    // disconnect.
                    val waveforms = remember(app, url) { effectWaveformSourceFor(app.client.appHttpURL, url) }
                    val provider = rememberWaveformProvider(waveforms, app.waveforms)
                    MiniWave(
                        modifier = Modifier.width(220.dp).height(18.dp).testTag("waveform-$position"),
                        waveformURL = url,
                        color = row.stripColour,
                        waveformProvider = provider,
                        now = { app.wavePlayhead(url) },
                    )
                    // A row without a stream id still shows its waveform but gets no freeze or
                    // mute toggles.
                    if (id != null) {
                        Spacer(Modifier.width(6.dp))
                        EffectFreezeCheckbox(
                            app = app,
                            streamID = id,
                            trackID = row.stripID,
                            lane = row.part?.lane,
                            modifier = Modifier.width(64.dp).height(14.dp).testTag("effect-freeze-$position"),
                            fontSize = 9,
                        )
                        Spacer(Modifier.width(6.dp))
                        EffectMuteCheckbox(
                            app = app,
                            streamID = id,
                            trackID = row.stripID,
                            lane = row.part?.lane,
                            modifier = Modifier.width(50.dp).height(14.dp).testTag("effect-mute-$position"),
                            fontSize = 9,
                        )
                    }
                }
                // The dot separator goes between rows, never after the last one.
                if (position != rows.lastIndex) {
                    Spacer(Modifier.width(12.dp))
                    BasicText("•", style = Type.label.copy(color = Palette.ink.copy(alpha = 0.35f)))
                    Spacer(Modifier.width(12.dp))
                }
            }
        }
    }
}

@Composable
private fun EffectMuteCheckbox(
    app: AppState,
    streamID: String,
    trackID: String,
    lane: String?,
    modifier: Modifier,
    fontSize: Int,
) {
    // Nothing is drawn without a lane or with a blank id. Nothing is drawn either when no mute
    // state exists for this lane.
    if (lane == null || streamID.isBlank() || trackID.isBlank()) return
    val mute = app.effectLaneMute(streamID, trackID, lane) ?: return
    CheckboxEditor(
        checked = mute.muted,
        text = "mute",
        onCheckedChange = { checked -> app.setEffectLaneMute(streamID, trackID, lane, checked) },
        modifier = modifier.testTag("effect-mute-$lane"),
        fontSize = fontSize,
        accent = Palette.gateOff,
    )
}

@Composable
private fun EffectFreezeCheckbox(
    app: AppState,
    streamID: String,
    trackID: String,
    lane: String?,
    modifier: Modifier,
    fontSize: Int,
) {
    if (lane == null || streamID.isBlank() || trackID.isBlank()) return
    // A null freeze state hides the toggle instead of showing it unchecked.
    val freeze = app.effectFreeze(streamID, trackID, lane) ?: return
    CheckboxEditor(
        checked = freeze.frozen,
        text = "freeze",
        onCheckedChange = { checked -> app.setEffectFreeze(streamID, trackID, lane, checked) },
        modifier = modifier.testTag("effect-freeze-$lane"),
        fontSize = fontSize,
        accent = Palette.effect,
    )
}

@Composable
private fun EffectAutoCheckbox(
    app: AppState,
    streamID: String,
    trackID: String,
    lane: String?,
    modifier: Modifier,
    fontSize: Int,
) {
    if (lane == null || streamID.isBlank() || trackID.isBlank()) return
    // The toggle sends back the threshold, attack and release read here, so only enabled changes.
    val autoMute = app.effectAutoMute(streamID, trackID, lane) ?: return
    CheckboxEditor(
        checked = autoMute.enabled,
        text = "auto",
        onCheckedChange = { checked ->
            app.setEffectAutoMute(
                streamID,
                trackID,
                lane,
                threshold = autoMute.threshold,
                attackS = autoMute.attackS,
                releaseS = autoMute.releaseS,
                enabled = checked)
        },
        modifier = modifier.testTag("effect-auto-$lane"),
        fontSize = fontSize,
        accent = Palette.lane,
    )
}

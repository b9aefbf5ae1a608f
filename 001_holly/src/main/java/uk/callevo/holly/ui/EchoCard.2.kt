package uk.callevo.holly.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.ModMenuAt
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.text
import uk.callevo.holly.net.ModState
import uk.callevo.holly.net.SlotAddress

@Composable
private fun LevelFader(app: AppState, at: SlotAddress, p: EngineParam, mod: ModState) {
    // With no stored value, the fader shows the parameter default.
    val v = app.client.params.value(at, p.key) ?: p.default
    // The client's text wins; otherwise v is formatted locally.
    val label = "mix ${app.client.params.text(at, p.key) ?: p.text(v)}"
    val depth = mod.depthAt(at, p.key)
    val audio = widthOf(app, mod, at, listOf(p.key))
    // Keyed on app, at and p so the same lambda survives recomposition and is rebuilt only when
    // one of them changes.
    val onChange = remember(app, at, p) { { v2: Double -> faderLevelChanged(app, at, p, v2) } }
    // Read on each call rather than during composition, so the fader can poll the live modulated
    // value.
    val modLive = remember(app, at, p) {
        {
            val t = app.client.telemetry
            // touch the current frame before reading the modulated value
            t.frame
            t.modulated(at, p.key)
        }
    }
    val onReset = remember(app, at, p) { { v2: Double -> faderLevelChangedAlt(app, at, p, v2) } }
    val openMod = remember(app, at, p) { { app.modMenu = ModMenuAt(at, listOf(p.key)) } }
    ParamFader(
        p, v, label, onChange, modDepth = depth, modLive = modLive, audioWidth = audio,
        onBipolarReset = onReset, onOpenMod = openMod,
        content = { faderContent(app, at, p) },
    )
}

@Composable
private fun Group(name: String) {
    BasicText(
        name,
        style = Type.label.copy(
            color = panelTint(), fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp
        ),
    )
}

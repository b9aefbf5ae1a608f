package uk.callevo.holly.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.ModMenuAt
import uk.callevo.holly.engine.text
import uk.callevo.holly.net.ModState
import uk.callevo.holly.net.SlotAddress

/**
 * An [FxPad] bound to a slot's two parameters: their values and texts from the client, a drag
 * sets both, the modulation depths draw the box, and alt-click opens the mod menu of its x axis.
 * A [centred] pad rests at its middle, so it is drawn compact beside its twin.
 */
@Composable
internal fun ParamPad(app: AppState, at: SlotAddress, pair: PadPair, mod: ModState, centred: Boolean = false) {
    val x = app.client.params.value(at, pair.x.key) ?: pair.x.default
    val y = app.client.params.value(at, pair.y.key) ?: pair.y.default
    val keys = listOf(pair.x.key, pair.y.key)
    val onChange = remember(app, at, pair) {
        { vx: Double, vy: Double -> app.client.setParam(at, pair.x.key, vx); app.client.setParam(at, pair.y.key, vy) }
    }
    FxPad(
        pair, x, y,
        app.client.params.text(at, pair.x.key) ?: pair.x.text(x),
        app.client.params.text(at, pair.y.key) ?: pair.y.text(y),
        onChange,
        Modifier.testTag("pad-${pair.key}"),
        compact = centred,
        xMod = mod.depthAt(at, pair.x.key),
        yMod = mod.depthAt(at, pair.y.key),
        live = {
            val t = app.client.telemetry
            t.frame
            (t.modulated(at, pair.x.key) ?: x) to (t.modulated(at, pair.y.key) ?: y)
        },
        width = widthOf(app, mod, at, keys),
        onWidth = { w -> setWidth(app, at, keys, w) },
        onMenu = { app.modMenu = ModMenuAt(at, listOf(pair.x.key)) },
    )
}

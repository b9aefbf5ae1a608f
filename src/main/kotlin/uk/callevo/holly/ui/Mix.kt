package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import uk.callevo.holly.app.AppState

// Blend and crossfade controls, read from the engine's mix state.

val MIX_COLUMN = 92.dp

/** The blend chips and the curve switch as a fixed-width column. */
@Composable
fun MixColumn(app: AppState, modifier: Modifier = Modifier) {
    val mix by app.client.mix.collectAsState()
    Column(
        modifier.width(MIX_COLUMN),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText("BLEND", style = Type.label)
        for (blend in mix.blends) {
            Chip(blend, blend == mix.blend, Modifier.fillMaxWidth(), dense = true, onClick = { app.client.setBlend(blend) })
        }
        // The spacer pushes the curve switch to the bottom only when the column has a bounded
        // height.
        Spacer(Modifier.weight(1f))
        // Dimmed rather than removed when the curve doesn't apply to the current blend.
        Row(
            Modifier.alpha(if (mix.curveApplies) 1f else 0.4f),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Any curve value is shown as the nearer end, with 0.5 itself lighting "soft", so
            // exactly one chip is lit. Tapping always writes 0 or 1.
            Chip("hard", mix.curve < 0.5, Modifier.weight(1f), dense = true, onClick = { app.client.setCurve(0.0) })
            Chip("soft", mix.curve >= 0.5, Modifier.weight(1f), dense = true, onClick = { app.client.setCurve(1.0) })
        }
    }
}

/**
 * The row form: blends scroll sideways, the curve doesn't.
 */
@Composable
fun MixRow(
    app: AppState,
    modifier: Modifier = Modifier,
) {
    val mix by app.client.mix.collectAsState()
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the blends take the leftover width and scroll, so the curve switch stays visible.
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (blend in mix.blends) {
                Chip(blend, blend == mix.blend, dense = true, onClick = { app.client.setBlend(blend) })
            }
        }
        Row(
            Modifier.alpha(if (mix.curveApplies) 1f else 0.4f),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Chip("hard", mix.curve < 0.5, Modifier.width(36.dp), dense = true, onClick = { app.client.setCurve(0.0) })
            Chip("soft", mix.curve >= 0.5, Modifier.width(36.dp), dense = true, onClick = { app.client.setCurve(1.0) })
        }
    }
}

/** A fader between A and B; the side it leans towards is drawn in ink. */
@Composable
fun Crossfader(
    app: AppState,
    modifier: Modifier = Modifier,
) {
    val mix by app.client.mix.collectAsState()
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // At exactly 0.5 both letters are dim.
        BasicText("A", style = Type.body.copy(color = if (mix.crossfade < 0.5) Palette.ink else Palette.dim))
        Fader(
            value = mix.crossfade,
            onChange = app.client::setCrossfade,
            modifier = Modifier.weight(1f).testTag("crossfader"),
            home = 0.5,
        )
        BasicText("B", style = Type.body.copy(color = if (mix.crossfade > 0.5) Palette.ink else Palette.dim))
    }
}

/**
 * 0..1. Draws a track with a thumb at the value; [home] and [vertical] key the drag handling.
 */
@Composable
fun Fader(
    value: Double,
    onChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    home: Double? = null,
    fill: Color = panelTint(),
    vertical: Boolean = false,
) {
    // The pointer coroutine outlives recompositions, so it calls the latest onChange through this
    // instead of the one it started with.
    val change = rememberUpdatedState(onChange)
    // While a drag holds a value, it is shown instead of the echoed one.
    val held = remember { mutableStateOf<Double?>(null) }
    // When nothing is held, the thumb shows the value passed in.
    val shown = held.value ?: value

    // The horizontal form fills the width, while the vertical form takes its height from the
    // caller.
    val base = if (vertical) modifier.width(28.dp) else modifier.height(28.dp).fillMaxWidth()
    // Keyed on home and vertical only, not on shown.
    Canvas(
        base.pointerInput(home, vertical) {
            // The held setter lets the thumb follow the drag before the new value comes back in
            // through value.
            awaitPointerEventScope { faderPointerLoop(vertical, home, held, change) }
        },
    ) {
        val track = 4.dp.toPx()
        val cap = 10.dp.toPx()
        if (vertical) {
            val x = (size.width - track) / 2
            drawRoundRect(Palette.line, Offset(x, 0f), Size(track, size.height), CornerRadius(track / 2))
            // Value 0 sits at the top, 1 at the bottom.
            val y = (shown * size.height).toFloat()
            drawRoundRect(
                fill, Offset(2.dp.toPx(), (y - cap / 2).coerceIn(0f, size.height - cap)),
                Size(size.width - 4.dp.toPx(), cap), CornerRadius(3.dp.toPx()),
            )
        } else {
            val y = (size.height - track) / 2
            drawRoundRect(Palette.line, Offset(0f, y), Size(size.width, track), CornerRadius(track / 2))
            // The thumb is centred on the value, so 0.5 on a 200px track centres it at 100px.
            val x = (shown * size.width).toFloat()
            drawRoundRect(
                fill, Offset((x - cap / 2).coerceIn(0f, size.width - cap), 2.dp.toPx()),
                Size(cap, size.height - 4.dp.toPx()), CornerRadius(3.dp.toPx()),
            )
        }
    }
}

/** How the blend reads at a given crossfade position. */
fun mixReadout(blend: String, crossfade: Double): String {
    // Truncates rather than rounds, so 0.004 already reads "A" and 0.999 reads 99, not "B".
    val pct = (crossfade * 100).toInt()
    return when {
        pct <= 0 -> "A"
        pct >= 100 -> "B"
        // Mix reads as the two levels.
        blend == "mix" -> "A ${100 - pct} / B ${pct}"
        // Anything from 0.50 up to just under 0.51 truncates to 50 and reads as full.
        pct == 50 -> "$blend, full"
        else -> "$blend ${(100 - abs(crossfade - 0.5) * 200).toInt()}%, towards " +
            if (crossfade < 0.5) "A" else "B"
    }
}

// One awaitPointerEventScope. The fader follows the finger's motion — press-and-move
// lands wherever the finger goes, not just on the initial press.
private suspend fun AwaitPointerEventScope.faderPointerLoop(
    vertical: Boolean,
    home: Double?,
    held: MutableState<Double?>,
    change: State<(Double) -> Unit>,
) {
    // Double-tap state, local to this gesture loop.
    var lastPressAt = Long.MIN_VALUE
    var movedSinceLastPress = false
    while (true) {
        val ev = awaitPointerEvent()
        // Events carrying no pointer change are skipped.
        val pointer = ev.changes.firstOrNull() ?: continue
        val at = (if (vertical) {
            // Position is normalised to the component and clamped, so 0 is the top or left edge.
            pointer.position.y / size.height
        } else {
            pointer.position.x / size.width
        }).toDouble().coerceIn(0.0, 1.0)
        when (ev.type) {
            PointerEventType.Press -> {
                // A double-tap jumps to `home` — but only when the second press lands
                // within 350 ms of the first with no move in between, so a drag that
                // releases near where it started doesn't count.
                val now = pointer.uptimeMillis
                val isDouble = home != null &&
                    lastPressAt != Long.MIN_VALUE &&
                    now - lastPressAt < 350L &&
                    !movedSinceLastPress
                // Clearing the stamp after a double means a third quick press starts a new pair
                // rather than another double.
                lastPressAt = if (isDouble) Long.MIN_VALUE else now
                movedSinceLastPress = false
                held.value = if (isDouble) home else at
                // held is non-null here, since a double implies home != null and otherwise at is
                // used.
                change.value(held.value!!)
                pointer.consume()
            }
            // Exit and Enter are handled like moves, so a drag leaving the bounds keeps following,
            // pinned at the edge.
            PointerEventType.Move, PointerEventType.Exit, PointerEventType.Enter -> {
                if (held.value != null && pointer.pressed) {
                    if (at != held.value) {
                        movedSinceLastPress = true
                        held.value = at
                        change.value(at)
                    }
                    pointer.consume()
                }
            }
            PointerEventType.Release -> {
                // Clearing held makes unpressed hover moves ignored; no change is reported on
                // release.
                held.value = null
            }
            else -> {}
        }
    }
}

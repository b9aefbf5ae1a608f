package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

@Composable
private fun EffectHead(
    label: String,
    open: Boolean,
    routes: Int,
    sounding: String,
    loaded: String,
    on: Boolean,
    onOpen: () -> Unit,
    onLoads: () -> Unit,
    modifier: Modifier,
) {
    // An empty sounding string means nothing is playing; it drives both the tint and the dot
    // readout.
    val hot = sounding.isNotEmpty()
    // Keyed on onLoads, so Chip gets the same lambda instance across recompositions until a
    // different onLoads is passed.
    val onLoadsClick = remember(onLoads) { { onLoads() } }
    Row(
        modifier.fillMaxWidth().height(28.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(
                if (hot) Palette.lane.copy(alpha = 0.16f)
                else Palette.surface0.copy(alpha = 0.5f)
            )
            .clickable(onClick = onOpen)
            .padding(start = 6.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Chevron(
            if (open) ChevronWay.DOWN else ChevronWay.RIGHT,
        )
        // One line only, so the label fits the 28dp row height.
        BasicText(label, style = Type.body.copy(color = if (on) Palette.ink else Palette.faint), maxLines = 1)
        if (hot) {
            BasicText(
                "● $sounding",
                style = Type.readout.copy(color = Palette.lane),
            )
        }
        if (loaded.isNotEmpty()) {
            BasicText(
                "on $loaded",
                style = Type.readout.copy(color = Palette.dim),
            )
        }
        // Weighted spacer pushes the route count and chip to the row's end.
        Box(Modifier.weight(1f))
        // Route count, blank when there are none.
        BasicText(
            if (routes == 0) "" else routes.toString(),
            style = Type.readout.copy(color = Palette.faint),
        )
        // The fixed width keeps the row from shifting when the text flips between "loads" and
        // "off".
        Chip(if (on) "loads" else "off", on, Modifier.width(44.dp), false, true, true, onClick = onLoadsClick)
    }
}

// Adds the three stutter settings rows.
private fun SettingsRowsScope.stutterRows(app: AppState) {
    row { StutterSlicerRow(app) }
    row { StutterOnOffRow(app) }
    row { StutterTapRow(app) }
}

package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.callevo.holly.app.AppState

private val FieldLabel = LedText.copy(
    fontSize = 14.sp,
    color = Palette.inkLow,
    letterSpacing = 2.sp,
)

// ---------------------------------------------------------------------------
//  Theme
// ---------------------------------------------------------------------------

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
        onActivate = { app.theme.reset() },
        labelColour = Palette.error,
    )
}

// ---------------------------------------------------------------------------
//  Keys
// ---------------------------------------------------------------------------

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

package uk.callevo.holly.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp

/** Clickable source tab: a one-line name label, inked when selected and dimmed otherwise, plus a route dot when [holds] is set. */
@Composable
private fun SourceTab(
    name: String,
    selected: Boolean,
    holds: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Height comes before clickable and drawBehind, so the tap area and the drawn background both
    // span the fixed 22dp box.
    Box(
        modifier = modifier.height(22.dp).clickable(onClick = onClick).drawBehind {
            sourceTabDrawBehind(selected, this)
        },
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            // A single line keeps long names from growing past the 22dp height.
            BasicText(
                name,
                style = Type.readout.copy(color = if (selected) Palette.ink else Palette.dim),
                maxLines = 1,
            )
            // The dot sits 2dp after the label.
            if (holds) RouteDot()
        }
    }
}

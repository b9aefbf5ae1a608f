package uk.callevo.holly.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

// Drawing helpers that paint the selection markers for tabs and effect rows.
private fun Modifier.sourceTabDrawBehind(selected: Boolean): Modifier = this.drawBehind {
    if (selected) {
        // Bottom underline is 2dp tall; the side inset is 2 raw pixels, not dp.
        drawRect(
            color = Palette.lane,
            topLeft = Offset(2f, size.height - 2.dp.toPx()),
            size = Size(size.width - 4f, 2.dp.toPx()),
        )
    }
}

private fun Modifier.effectRowDrawBehind(selected: Boolean): Modifier = this.drawBehind {
    if (selected) {
        // Without a topLeft, the 2dp bar sits on the left edge at full height.
        drawRect(
            color = Palette.lane,
            size = Size(2.dp.toPx(), size.height),
        )
    }
}

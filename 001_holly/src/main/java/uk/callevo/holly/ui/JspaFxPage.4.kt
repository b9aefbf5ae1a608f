package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * A small rounded tab tinted with [colour]: tapping the label calls [onPick], tapping the "×" calls
 * [onRemove]. The selected tab gets a stronger fill and border.
 */
@Composable
private fun LayerTab(
    label: String,
    colour: androidx.compose.ui.graphics.Color,
    selected: Boolean,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    // Clip comes before background so the fill follows the rounded corners; the border is given
    // its own shape. A selected tab fills at 0.24 alpha with a 0.9 border, an unselected one at
    // 0.06 and 0.4.
    Row(
        modifier = Modifier
            .height(22.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colour.copy(alpha = if (selected) 0.24f else 0.06f))
            .border(1.dp, colour.copy(alpha = if (selected) 0.9f else 0.4f), RoundedCornerShape(4.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Padding sits inside the clickable, so it is part of the tap area. One line keeps the
        // label within the 22dp height.
        BasicText(
            label,
            modifier = Modifier.clickable(onClick = onPick).padding(horizontal = 6.dp),
            style = Type.readout.copy(color = if (selected) Palette.ink else colour),
            maxLines = 1,
        )
        // A separate click target, so removing a tab never picks it.
        BasicText(
            "×", // ×
            modifier = Modifier.clickable(onClick = onRemove).padding(start = 1.dp, end = 5.dp),
            style = Type.readout.copy(color = Palette.dim),
        )
    }
}

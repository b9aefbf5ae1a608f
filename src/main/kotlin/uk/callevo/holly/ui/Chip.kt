package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The chip button: a short label, lit while [selected]. [compact] and [dense] shrink it, [mono]
 * sets the label as a readout, [tint] colours it (the primary pink when null), [primary] fills it,
 * [outlined] frames it, [dim] fades it while off, [leading] sets the label at the start, [toggle]
 * and [dot] show a mark that fills while on, [trailingExpand] adds an opening caret.
 */
@Composable
fun Chip(
    label: String,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    dense: Boolean = false,
    enabled: Boolean = true,
    mono: Boolean = false,
    tint: Color? = null,
    primary: Boolean = false,
    outlined: Boolean = false,
    dim: Boolean = false,
    leading: Boolean = false,
    toggle: Boolean = false,
    dot: Boolean = false,
    trailingExpand: Boolean = false,
    onClick: () -> Unit,
) {
    val accent = tint ?: Palette.primary
    val shape = RoundedCornerShape(if (compact || dense) 3.dp else 4.dp)
    val fill = when {
        primary -> accent
        selected -> accent.copy(alpha = 0.22f)
        else -> Palette.surface1
    }
    val ink = when {
        !enabled -> Palette.faint
        primary -> Color.White
        tint != null -> tint
        selected -> Palette.ink
        dim -> Palette.faint
        else -> Palette.dim
    }
    val edge = when {
        selected -> accent
        outlined -> Palette.line
        else -> Color.Transparent
    }
    val style = (if (mono) Type.readout else Type.label)
        .copy(color = ink, fontSize = if (dense) 10.sp else 11.sp)
    Row(
        modifier
            .clip(shape)
            .background(fill)
            .border(1.dp, edge, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (compact || dense) 6.dp else 10.dp, vertical = if (dense) 1.dp else if (compact) 2.dp else 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, if (leading) Alignment.Start else Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (toggle || dot) {
            val mark = if (selected) accent else Palette.faint
            Box(
                Modifier.size(if (dot) 5.dp else 7.dp)
                    .clip(if (dot) CircleShape else RoundedCornerShape(1.dp))
                    .then(if (selected || dot) Modifier.background(mark) else Modifier.border(1.dp, mark, RoundedCornerShape(1.dp))),
            )
        }
        // A label wider than a fixed-width chip's padding allows runs into the padding, still centred.
        BasicText(
            if (trailingExpand) "$label \u25BE" else label,
            Modifier.wrapContentSize(unbounded = true),
            style = style, maxLines = 1, softWrap = false, overflow = TextOverflow.Clip,
        )
    }
}

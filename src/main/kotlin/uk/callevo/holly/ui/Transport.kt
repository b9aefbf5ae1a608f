/*
 * Renders a small play/pause toggle whose playing and enabled flags pick its fill, border, icon
 * colour and icon. The outer Box fixes size, clipping, fill and border, and adds click handling
 * only when enabled. The icon colour and a remembered draw lambda feed a 10 dp Canvas that paints
 * a triangle or two bars.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/**
 * Compact play/pause button: a rounded pill, tinted with [panelTint] while
 * [playing], showing a pause icon while playing and a play icon otherwise.
 * Taps reach [onTap] only while [enabled]; a disabled button draws its icon
 * in the faint colour.
 */
@Composable
fun TransportButton(
    playing: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
    // Read once so the background and the border use the same tint value.
    val tint = panelTint()
    Box(
        modifier = modifier
            .width(30.dp)
            .height(22.dp)
            .clip(PillShape)
            .background(if (playing) tint.copy(alpha = 0.18f) else Palette.surface0)
            .border(1.dp, if (playing) tint else Palette.line, PillShape)
            .then(if (enabled) Modifier.clickable(onClick = onTap) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The disabled check comes first, so a disabled button draws faint even while playing.
        val ink = when {
            !enabled -> Palette.faint
            playing -> Palette.ink
            else -> Palette.dim
        }
        // Keyed on playing and ink, so a new lambda, and a redraw, follows only a shape or colour
        // change; size is read from the DrawScope at draw time.
        val onDraw: DrawScope.() -> Unit = remember(playing, ink) {
            {
                val shape = if (playing) TransportShape.PAUSE else TransportShape.PLAY
                when (shape) {
                    TransportShape.PLAY -> {
                        val path = Path().apply {
                            // Triangle from 16% across at top and bottom to the right-hand
                            // midpoint; on the 10 dp canvas it is 8.4 dp wide and full height.
                            moveTo(size.width * 0.16f, 0f)
                            lineTo(size.width, size.height / 2f)
                            lineTo(size.width * 0.16f, size.height)
                            close()
                        }
                        drawPath(path, ink)
                    }
                    TransportShape.PAUSE -> {
                        // Two bars, each 28% wide, at 14% and 58%, leaving a 16% gap between them
                        // and 14% margins on both sides.
                        drawRect(
                            ink,
                            topLeft = Offset(size.width * 0.14f, 0f),
                            size = Size(size.width * 0.28f, size.height),
                        )
                        drawRect(
                            ink,
                            topLeft = Offset(size.width * 0.58f, 0f),
                            size = Size(size.width * 0.28f, size.height),
                        )
                    }
                }
                Unit
            }
        }
        Canvas(Modifier.size(10.dp), onDraw)
    }
}

/**
 * Shared by clip and border, so the outline follows the clipped 4 dp corners.
 */
private val PillShape = RoundedCornerShape(4.dp)

package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** The app's zoom state; null unless one is provided. See [AppZoom]. */
val LocalAppZoom = staticCompositionLocalOf<AppZoom?> { null }

/** The `-` and `+` steppers around a read-out chip that resets the zoom to 100%. */
@Composable
fun ZoomChips(zoom: AppZoom) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // Keyed on zoom, the click lambda is rebuilt only when a different AppZoom is passed, not
        // on every recomposition.
        Chip(label = "−", selected = false, compact = true, onClick = remember(zoom) { { zoom.step(-1) } })
        // The read-out rounds to whole percent, so 1.15 shows "115%". Highlighting needs exactly
        // 1f, so a zoom of 0.999 reads "100%" but stays unselected.
        Chip(
            label = "${(zoom.zoom * 100).roundToInt()}%",
            selected = zoom.zoom == 1f,
            compact = true,
            onClick = remember(zoom) { { zoom.set(1f) } },
        )
        Chip(label = "+", selected = false, compact = true, onClick = remember(zoom) { { zoom.step(1) } })
    }
}

/** A cleaned-up scale for the read-out: "1", "1.15", ... */
fun scaleText(f: Float): String =
    if (f == f.roundToInt().toFloat()) f.roundToInt().toString() else ((f * 100).roundToInt() / 100.0).toString()

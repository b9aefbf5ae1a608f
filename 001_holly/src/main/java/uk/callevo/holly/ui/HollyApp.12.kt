package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.NarrowTab
import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.net.MirrorReceiver

private val Line = Palette.Line

@Composable
private fun RowScope.NarrowTabItem(
    label: String,
    lit: Boolean,
    tab: NarrowTab,
    app: AppState,
) {
    // The test tag follows the lowercased enum name, so renaming a NarrowTab constant changes its
    // tag.
    Chip(
        label, lit, Modifier.weight(1f).fillMaxHeight().testTag("tab-${tab.name.lowercase()}"),
        onClick = { app.narrowTab = tab },
    )
}

/** Registers the pane's mirror for its stream while shown and draws the mirrored image. */
@Composable
private fun PaneStream(client: EngineClient, mirror: MirrorReceiver, stream: Int) {
    // Keyed on stream, so a changed stream first runs the old onDispose, switching that stream's
    // mirror off, before switching the new one on; the pane never leaves its previous stream
    // mirrored.
    DisposableEffect(stream) {
        client.setMirror(stream, true)
        onDispose { client.setMirror(stream, false) }
    }
    Canvas(Modifier.fillMaxSize()) {
        val image = mirror.image
        if (image != null) {
            // The image is stretched to the canvas size, truncated to whole pixels, without
            // keeping its aspect ratio.
            drawImage(
                image, dstOffset = IntOffset.Zero, dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                filterQuality = FilterQuality.Low,
            )
        }
        drawRect(Line, style = Stroke(1f)) // pane outline
    }
}

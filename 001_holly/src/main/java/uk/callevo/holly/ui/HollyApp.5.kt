package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.net.LinkState
import uk.callevo.holly.net.RackState
import uk.callevo.holly.net.SourceState

/** One pane (label + canvas). When `surface` is null the pane draws its own `MirrorReceiver`
 * canvas. Otherwise the caller composes its own viewer surface for the stream.
 *
 * `covered` swaps the surface for a plain 16:9 box over the `surface0` background. */
@Composable
fun Pane(
    client: EngineClient,
    stream: Int,
    label: String?,
    /** Session key; the mirror effect re-runs when it changes. */
    session: Int,
    modifier: Modifier,
    surface: (@Composable (stream: Int, modifier: Modifier) -> Unit)?,
    covered: Boolean = false,
) {
    if (surface != null) {
        Column(modifier = modifier) {
            if (label != null) {
                BasicText(
                    text = label,
                    style = Type.label,
                )
            }
            // The covered box keeps the same 16:9 shape as a surface, so hiding a stream does not
            // shift the layout.
            if (covered) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Palette.surface0),
                )
            } else {
                // The pane's modifier stays on the Column; the caller's surface gets a bare
                // Modifier and sets its own size.
                surface(stream, Modifier)
            }
        }
        // The mirror is never created or registered on this path, so the remembered mirror and its
        // effect exist only for panes without a caller surface.
        return
    }
    // Mirror pane: draw the receiver's frames into a Canvas.
    val mirror = remember(stream) { client.mirror(stream) }
    // Re-runs whenever the stream or the session changes.
    DisposableEffect(stream, session) {
        // This re-runs when only the session changes, but the mirror object is remembered per
        // stream and is reused across sessions.
        client.registerMirror(stream)
        onDispose { }
    }
    Column(modifier = modifier) {
        if (label != null) {
            BasicText(
                text = label,
                style = Type.label,
            )
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
        ) {
            mirror.drawFitted(this)
        }
    }
}

/**
 * Reading value during composition makes the composing caller recompose when this state changes.
 */
private fun appLink(link: State<LinkState>): LinkState = link.value

private fun wideRackRows(rackRows: State<RackState?>): RackState? = rackRows.value

private fun headerSources(sources: State<List<SourceState>>): List<SourceState> = sources.value

private fun headerRack(rack: State<RackState?>): RackState? = rack.value

private fun headerLink(link: State<LinkState>): LinkState = link.value

private fun headerDropped(dropped: State<Int>): Int = dropped.value

private fun headerFps(fps: State<Double>): Double = fps.value

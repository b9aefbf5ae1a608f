package uk.callevo.holly.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect

/** Default width of the right-hand drawer (500dp). */
val DRAWER_WIDTH = 500.dp

/**
 * The OPEN-state backdrop + right-hand drawer: a full-screen dimmed,
 * BLURRED backdrop, with a faint bright seam at the drawer's left edge,
 * and a surface0 panel sliding in from the right.
 *  - Frosted backdrop: blurring THIS Box through [haze] blurs whatever the
 *    HazeState is attached to behind it. Falls back to a dim fill when no
 *    HazeState is supplied.
 *  At rest it isn't composed at all.
 *
 * Reusable shell: the caller supplies its [title], optional back chevron
 * ([onBack] renders a `‹` to the left of the title; null hides it), and
 * body [content].
 */
@Composable
fun BoxScope.AppDrawer(
    title: String,
    open: Boolean,
    onClose: () -> Unit,
    haze: HazeState?,
    width: Dp = DRAWER_WIDTH,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // 0 = closed, 1 = open; drives both the backdrop fade and the slide-in.
    val shown by animateFloatAsState(if (open) 1f else 0f)
    // Fully faded out and closed: compose nothing.
    if (!open && shown < 0.005f) return

    // Paired with indication = null, this gives the backdrop no ripple or pressed state. The
    // remember keeps one source across recompositions.
    val quiet = remember { MutableInteractionSource() }
    // Drawn before the Row, so the drawer sits on top of it and this box only gets clicks that
    // land outside the panel. It stays composed and clickable while the close animation runs,
    // until shown drops below 0.005.
    Box(
        modifier = Modifier
            .matchParentSize()
            .graphicsLayer { alpha = shown }
            // Frosted when haze is wired; plain dim fallback otherwise.
            .then(
                if (haze != null) Modifier.hazeEffect(
                    haze,
                    HazeDefaults.style(
                        backgroundColor = Color.Unspecified,
                        tint = HazeDefaults.tint(Palette.surface0.copy(alpha = .45f)),
                        blurRadius = 10.dp,
                    ),
                ) else Modifier.background(Palette.surface0.copy(alpha = .6f)),
            )
            .clickable(
                interactionSource = quiet,
                indication = null,
                onClick = onClose,
            ),
    )
    val focus = remember { FocusRequester() }
    // Keyed on open, so this reruns on every open/close change but only requests focus on opening.
    LaunchedEffect(open) {
        // Pull focus into the drawer when it opens (requestFocus() throws on
        // an unattached node, hence runCatching).
        if (open) runCatching { focus.requestFocus() }
    }
    // A page change drops the focused node with the old page, so focus comes back here and Escape
    // still closes the drawer.
    LaunchedEffect(title) { if (open) runCatching { focus.requestFocus() } }
    // The panel slides in from the right edge by its own width. With a 500dp panel at shown = 0.5,
    // translationX is 250dp, so half the panel is visible. widthIn plus fillMaxWidth lets it fill
    // narrower parents and caps it at width on wider ones.
    Row(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .widthIn(max = width)
            .fillMaxWidth()
            .fillMaxHeight()
            .graphicsLayer { translationX = size.width * (1f - shown) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Faint bright seam at the drawer's left edge.
        Box(
            Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(Palette.primary.copy(alpha = .40f)),
        )
        // The focusRequester comes before focusable so the request lands on this node. onKeyEvent
        // follows, so Escape is seen while the panel or any descendant holds focus.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                // The drawer panel: frosted with more blur and a surface0
                // wash when haze is wired, a flat surface0 fill otherwise.
                .then(
                    if (haze != null) Modifier.hazeEffect(
                        haze,
                        HazeDefaults.style(
                            backgroundColor = Color.Unspecified,
                            tint = HazeDefaults.tint(Palette.surface0.copy(alpha = .86f)),
                            blurRadius = 24.dp,
                        ),
                    ) else Modifier.background(Palette.surface0),
                )
                // Swallow clicks INSIDE the drawer so they never reach the
                // backdrop's close-on-click.
                .pointerInput(Unit) { detectTapGestures { } }
                .focusRequester(focus)
                .focusable()
                .onKeyEvent { ev ->
                    if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) {
                        // Only KeyDown is matched, so a single Escape press calls onClose once,
                        // not again on key-up.
                        onClose()
                        // Consuming the event keeps Escape from reaching handlers further up the
                        // tree.
                        true
                    } else false
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header: optional back chevron, title, and the ✕ close button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 14.dp, end = 10.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBack != null) {
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Palette.surface1)
                            .clickable(onClick = onBack),
                        contentAlignment = Alignment.Center,
                    ) {
                        BasicText(
                            text = "‹",
                            style = Type.body.copy(color = Palette.dim, fontSize = 16.sp),
                        )
                    }
                    // The gap exists only with the chevron, so without onBack the title starts at
                    // the 16dp start padding.
                    Box(Modifier.width(10.dp))
                }
                // weight(1f) gives the title whatever width the fixed 24dp buttons leave. This
                // keeps the close button pinned to the right edge.
                BasicText(
                    title,
                    modifier = Modifier.weight(1f),
                    style = Type.body.copy(
                        color = Palette.primary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                )
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Palette.surface1)
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(text = "✕", style = Type.readout.copy(color = Palette.dim))
                }
            }
            // Body content goes under the header, top-aligned. It gets the panel's full height
            // minus the header, and nothing here makes it scroll.
            content()
        }
    }
}

package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.ModMenuAt
import uk.callevo.holly.net.ModRoute
import uk.callevo.holly.net.ModState
import uk.callevo.holly.net.SlotAddress

private val ModButton = RoundedCornerShape(7.dp)
fun routesOn(mod: ModState, at: SlotAddress, keys: List<String>): List<ModRoute> =
    mod.routes.filter { it.at == at && it.key in keys }

/** The route a parameter's chip represents, honouring a multi-source focus. */
fun focusedRoute(app: AppState, routes: List<ModRoute>, at: ModMenuAt): ModRoute? {
    // Routes with mode "set" carry no width, so they can neither take focus nor supply a depth.
    val widths = routes.filter { it.mode != "set" }
    // A focus naming a source with no width route here falls back to the first width route.
    return app.modFocus[at]?.let { focus -> widths.firstOrNull { it.sourceId == focus } }
        ?: widths.firstOrNull()
}

/** The width to show on a parameter's chip: the focused source's depth, if any. */
fun widthOf(app: AppState, mod: ModState, at: SlotAddress, keys: List<String>): Double? {
    val fam = routesOn(mod, at, keys)
    return focusedRoute(app, fam, ModMenuAt(at, keys))?.depth
}

/**
 * Set the width of the route the focused modulation acts on, setting every route from
 * that source together. No-op when the parameter isn't modulated.
 */
fun setWidth(app: AppState, at: SlotAddress, keys: List<String>, width: Double) {
    val fam = routesOn(app.client.mod.value, at, keys)
    val anchor = focusedRoute(app, fam, ModMenuAt(at, keys)) ?: return
    // A focused route without a source id leaves nothing to group by, so this is also a no-op.
    val sourceId = anchor.sourceId ?: return
    // Every route in the family from the anchor's source gets the same width, so a parameter
    // spanning several keys stays in step; routes from other sources are untouched.
    for (r in fam.filter { it.sourceId == sourceId }) app.client.setRoute(r, width)
}

/**
 * A route chip: a tinted, clickable label. Inline chips are smaller and sit flush;
 * labels starting with "+" use the body style unless inline.
 */
@Composable
private fun RouteChip(
    label: String,
    inline: Boolean,
    tint: Color,
    fill: Float,
    edge: Float,
    ink: Color?,
    tag: String,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and ripple keep the rounded shape;
    // the last padding sits inside the border.
    Box(
        Modifier
            .padding(top = if (inline) 0.dp else 10.dp)
            .testTag(tag)
            .height(if (inline) 16.dp else 24.dp)
            .widthIn(min = if (inline) 22.dp else 34.dp)
            .clip(ModButton)
            .background(tint.copy(alpha = fill))
            .border(1.dp, tint.copy(alpha = edge), ModButton)
            .clickable(onClick = onClick)
            .padding(horizontal = if (inline) 4.dp else 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            style = (if (label.startsWith("+") && !inline) Type.body else Type.readout)
                .copy(color = ink ?: tint),
            maxLines = 1,
        )
    }
}

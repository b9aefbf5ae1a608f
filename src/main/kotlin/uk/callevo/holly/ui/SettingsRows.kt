/*
 * Composable building blocks for settings screens: grouped cards of rows, inline folds, toggle,
 * radio, action and control rows, and a closable section card. SettingsRows and SettingsFold run a
 * builder against a fresh SettingsRowsScope on every composition, then call each collected row
 * with a hairline divider beside it. All row types share the padding constants and
 * LabelStyle/ValueStyle, so labels, weighted values and trailing controls line up from row to row.
 * SettingsSection keeps its open or shut state in AppState.foldedCards, keyed by label, so
 * sections with the same label fold together.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.callevo.holly.app.AppState

// Settings-list building blocks: tappable rows, nav rows, folds,
// and the closable settings card.

val ROW_PAD_H: Dp = 12.dp
val ROW_PAD_V: Dp = 9.dp
/**
 * Inset rows add this to ROW_PAD_H, so they start at 12 + 10 = 22dp and sit visibly under the fold
 * header.
 */
val FOLD_INSET: Dp = 10.dp

/**
 * One shape serves both clip and border in settingsCard, so the outline follows the clipped
 * corners exactly.
 */
private val SettingsShape = RoundedCornerShape(8.dp)

private val LabelStyle = Type.body.copy(
    color = Palette.ink,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
)
/**
 * Base style for secondary text; RowValue, SettingsTextRow and SettingsNote copy it with their own
 * colour, alignment or line height.
 */
private val ValueStyle = Type.body.copy(color = Palette.dim, fontSize = 11.sp)

/** Card chrome shared by settings groups: rounded, tinted, outlined. */
fun Modifier.settingsCard(): Modifier = this
    .padding(vertical = 5.dp)
    .clip(SettingsShape)
    .background(Palette.surface1.copy(alpha = 0.72f))
    .border(1.dp, Palette.line, SettingsShape)

/** One grouped-settings card: fields stacked with hairline dividers. */
@Composable
fun SettingsRows(build: SettingsRowsScope.() -> Unit) {
    // Nothing is remembered: the builder re-runs on each recomposition, so the row list always
    // reflects the caller's current state.
    val rows = SettingsRowsScope().apply(build).rows
    // An empty builder emits nothing, not even the card's padding and outline.
    if (rows.isEmpty()) return
    Column(
        Modifier
            .fillMaxWidth()
            .settingsCard(),
    ) {
        // Dividers go only between rows, so n rows give n - 1 dividers.
        rows.forEachIndexed { i, row ->
            if (i > 0) {
                // The divider starts at ROW_PAD_H, so it lines up with the row text rather than
                // the card edge.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = ROW_PAD_H)
                        .height(1.dp)
                        .background(Palette.line.copy(alpha = 0.7f))
                )
            }
            row()
        }
    }
}

/** Small label introducing a settings group or controls list. */
@Composable
fun SettingsRowsLabel(text: String) {
    // Only start and top padding are set, so the label sits directly above whatever follows it.
    BasicText(
        text,
        Modifier.padding(start = ROW_PAD_H, top = 8.dp),
        Type.body.copy(color = Palette.faint, fontSize = 10.5.sp),
    )
}

/**
 * Single line with BasicText's default clipping. In the rows it is unweighted, so it keeps its
 * natural width and the weighted value gets what is left.
 */
@Composable
fun RowLabel(text: String, modifier: Modifier = Modifier) {
    BasicText(text, modifier, LabelStyle, maxLines = 1)
}

/** A row chevron, shown as a text glyph. */
@Composable
internal fun Chevron(way: ChevronWay, colour: Color = Palette.dim) {
    // The chevron is plain text, so its colour and size come from the style, like the labels
    // beside it.
    BasicText(
        when (way) { ChevronWay.RIGHT -> "›"; ChevronWay.DOWN -> "⌄"; ChevronWay.LEFT -> "‹" },
        style = Type.body.copy(color = colour, fontSize = 15.sp),
    )
}

/**
 * A null value becomes an empty string, so the weighted slot still fills the remaining width and
 * pushes any trailing chevron or control to the right edge. A null colour falls back to dim.
 */
@Composable
private fun RowValue(value: String?, colour: Color?, modifier: Modifier) {
    BasicText(
        value ?: "", modifier,
        ValueStyle.copy(color = colour ?: Palette.dim, textAlign = TextAlign.End),
        overflow = TextOverflow.Ellipsis, maxLines = 1,
    )
}

/** App-settings row — label · value · chevron, taps to onTap. */
@Composable
fun SettingsNavRow(
    label: String, value: String?,
    valueColour: Color? = null, onTap: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the touch target too.
    Row(
        Modifier
            .fillMaxWidth().clickable(onClick = onTap)
            .padding(horizontal = ROW_PAD_H, vertical = ROW_PAD_V),
        Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
    ) {
        RowLabel(label)
        // The weighted value fills the space between label and chevron and is end-aligned, so it
        // sits against the chevron.
        RowValue(value, valueColour, Modifier.weight(1f))
        Chevron(ChevronWay.RIGHT)
    }
}

/** Compact inline fold — a nav row that expands its own rows,
 *  inset and divided, beneath it while open. */
@Composable
fun SettingsFold(
    label: String, value: String?,
    valueColour: Color? = null, open: Boolean,
    onToggle: () -> Unit, build: SettingsRowsScope.() -> Unit,
) {
    // The fold does not own its open state: onToggle only reports the tap, and the caller passes
    // the new open value back in.
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth().clickable(onClick = onToggle)
                .padding(horizontal = ROW_PAD_H, vertical = ROW_PAD_V),
            Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
        ) {
            RowLabel(label)
            RowValue(value, valueColour, Modifier.weight(1f))
            Chevron(if (open) ChevronWay.DOWN else ChevronWay.RIGHT)
        }
        // The builder runs only while the fold is open, so rows of a closed fold are never built.
        if (open) {
            // Unlike SettingsRows, a divider comes before every child, including the first, which
            // separates the header from its contents. It starts at 22dp with lighter alpha.
            SettingsRowsScope().apply(build).rows.forEach { row ->
                Box(
                    Modifier
                        .fillMaxWidth().padding(start = ROW_PAD_H + FOLD_INSET)
                        .height(1.dp).background(Palette.line.copy(alpha = 0.5f))
                )
                row()
            }
        }
    }
}

// -- Settings card rows --------------------------------------------------

/** Plain text row, optionally inset to sit inside a fold. */
@Composable
fun SettingsTextRow(text: String, colour: Color? = null, inset: Boolean = false) {
    // Vertical padding is 9 - 2 = 7dp, tighter than a full row; inset adds 10dp at the start only.
    BasicText(
        text,
        Modifier.fillMaxWidth()
            .padding(start = ROW_PAD_H + if (inset) FOLD_INSET else 0.dp,
                top = ROW_PAD_V - 2.dp, end = ROW_PAD_H, bottom = ROW_PAD_V - 2.dp),
        ValueStyle.copy(color = colour ?: Palette.dim, lineHeight = 15.sp),
    )
}

/** Toggle field — the whole row is the target. */
@Composable
fun SettingsToggleRow(
    label: String, on: Boolean, note: String? = null, onToggle: () -> Unit,
) {
    // The track is 26×14dp with 2dp padding, leaving a 22×10dp interior. The 10dp thumb fills its
    // height and moves 12dp between start (off) and end (on).
    Row(
        Modifier
            .fillMaxWidth().clickable(onClick = onToggle)
            .padding(horizontal = ROW_PAD_H, vertical = ROW_PAD_V),
        Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
    ) {
        RowLabel(label)
        RowValue(note, null, Modifier.weight(1f))
        Box(
            Modifier.size(26.dp, 14.dp).clip(RoundedCornerShape(7.dp))
                .background(if (on) Palette.primary else Palette.line).padding(2.dp),
            contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(
                Modifier.size(10.dp).clip(RoundedCornerShape(5.dp))
                    .background(if (on) Palette.surface0 else Palette.dim)
            )
        }
    }
}

/** Read-only status row — label · weighted value, no chevron. */
@Composable
fun SettingsValueRow(
    label: String, value: String?,
    valueColour: Color? = null, inset: Boolean = false,
) {
    // This row has no clickable modifier; it shows a status and ignores taps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = ROW_PAD_H + if (inset) FOLD_INSET else 0.dp,
                top = ROW_PAD_V, end = ROW_PAD_H, bottom = ROW_PAD_V),
        Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
    ) {
        RowLabel(label)
        RowValue(value, valueColour, Modifier.weight(1f))
    }
}

/** Radio row for a pick-one group — the whole row is the target. */
@Composable
fun SettingsPickRow(
    label: String, picked: Boolean, note: String? = null,
    inset: Boolean = false, onPick: () -> Unit,
) {
    // The radio sits before the label here, and the picked state also tints the label primary.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPick)
            .padding(start = ROW_PAD_H + if (inset) FOLD_INSET else 0.dp,
                top = ROW_PAD_V, end = ROW_PAD_H, bottom = ROW_PAD_V),
        Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
    ) {
        // A 12dp ring with a 1.5dp border; when picked, a 6dp dot is centred inside it.
        Box(
            Modifier.size(12.dp).clip(RoundedCornerShape(6.dp))
                .border(1.5.dp, if (picked) Palette.primary else Palette.line,
                    RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (picked) {
                Box(Modifier.size(6.dp).clip(RoundedCornerShape(3.dp))
                    .background(Palette.primary))
            }
        }
        BasicText(
            label, style = LabelStyle.copy(color = if (picked) Palette.primary else Palette.ink),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        RowValue(note, null, Modifier.weight(1f))
    }
}

/** Action row — the whole row is the target; disabled rows show faint. */
@Composable
fun SettingsActionRow(
    label: String, tint: Color? = null,
    enabled: Boolean = true, note: String? = null, onTap: () -> Unit,
) {
    // When disabled, clickable is left out entirely, so taps do nothing and no ripple appears.
    Row(
        Modifier.fillMaxWidth()
            .then(if (enabled) Modifier.clickable(onClick = onTap) else Modifier)
            .padding(horizontal = ROW_PAD_H, vertical = ROW_PAD_V),
        Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
    ) {
        BasicText(
            label, style = LabelStyle.copy(
                color = when {
                    // Disabled always wins: faint overrides any tint. An enabled row with a null
                    // tint uses primary.
                    !enabled -> Palette.faint
                    else -> tint ?: Palette.primary
                }),
            maxLines = 1,
        )
        RowValue(note, null, Modifier.weight(1f))
    }
}

/** Control row — a custom control beside the label and note. */
@Composable
fun SettingsControlRow(
    label: String, note: String? = null, control: @Composable () -> Unit,
) {
    // Vertical padding is 9 - 3 = 6dp, so a taller custom control keeps the row near the height of
    // the other rows.
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = ROW_PAD_H, vertical = ROW_PAD_V - 3.dp),
        Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
    ) {
        RowLabel(label)
        RowValue(note, null, Modifier.weight(1f))
        // The control comes after the weighted note, so it sits flush at the right edge.
        control()
    }
}

/** Resting card holding inline controls, stacked with even spacing. */
@Composable
fun SettingsCard(content: @Composable () -> Unit) =
    Column(
        Modifier
            .fillMaxWidth().settingsCard()
            .padding(horizontal = ROW_PAD_H, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }

/** Small note text set under a row. */
@Composable
fun SettingsNote(text: String, colour: Color? = null) {
    // Horizontal padding matches the rows, so the note lines up with the label above it.
    BasicText(
        text,
        Modifier.padding(start = ROW_PAD_H, top = 1.dp, end = ROW_PAD_H, bottom = 4.dp),
        ValueStyle.copy(color = colour ?: Palette.dim, lineHeight = 15.sp),
    )
}

/** A closable settings card: a header row that folds its body away.
 *  The folded state is kept per label in the app's folded cards. */
@Composable
fun SettingsSection(
    app: AppState, label: String,
    content: @Composable () -> Unit,
) {
    // A card is open unless its label is in foldedCards, so new labels start open.
    val shut = label in app.foldedCards
    Column(Modifier.fillMaxWidth().settingsCard()) {
        // The click assigns a new collection built with minus or plus instead of mutating it in
        // place; the assignment is what AppState sees change.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = {
                    app.foldedCards = if (shut) app.foldedCards - label
                        else app.foldedCards + label
                })
                .padding(horizontal = ROW_PAD_H, vertical = ROW_PAD_V),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted label pushes the chevron to the right edge.
            RowLabel(label, Modifier.weight(1f))
            Chevron(if (shut) ChevronWay.RIGHT else ChevronWay.DOWN)
        }
        // A shut body is not composed at all, so any state remembered inside content is dropped
        // and starts fresh when the card opens again.
        if (!shut) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = ROW_PAD_H, end = ROW_PAD_H, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { content() }
        }
    }
}

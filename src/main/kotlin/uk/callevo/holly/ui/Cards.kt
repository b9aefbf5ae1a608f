package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sixteen colours, each with alpha byte FF, so every swatch is opaque. CARD_DEFS picks them by
 * position, so reordering this list recolours those cards.
 */
val CARD_SWATCHES = listOf(
  0xFFEF4444L, 0xFFFB923CL, 0xFFF59E0BL, 0xFFFACC15L,
  0xFFA3E635L, 0xFF22C55EL, 0xFF10B981L, 0xFF2DD4BFL,
  0xFF22D3EEL, 0xFF38BDF8L, 0xFF3B82F6L, 0xFF6366F1L,
  0xFFA855F7L, 0xFFE879F9L, 0xFFF472B6L, 0xFFFB7185L,
).map { Color(it) }

/**
 * The index must be 0..15 or the list lookup throws.
 */
private fun swatch(i: Int): Color = CARD_SWATCHES[i]

/**
 * Several cards share a swatch index, so their chrome and tint colours match.
 */
val CARD_DEFS = listOf(
  CardDef("library", "Library", swatch(14), true),
  CardDef("bus", "Bus", swatch(2), true),
  CardDef("mix", "Mix", swatch(12), true),
  CardDef("program", "Program", swatch(14), true),
  CardDef("scenes", "Scenes", swatch(8), true),
  CardDef("channel", "Channel", swatch(14), true),
  CardDef("master", "Master", swatch(12), true),
  CardDef("feedback", "Feedback", swatch(1), false),
  CardDef("echo", "Echo", swatch(2), false),
  CardDef("colour", "Colour", swatch(13), false),
  CardDef("transform", "Transform", swatch(9), false),
  CardDef("mirror", "Mirror", swatch(7), false),
  CardDef("rgbshift", "RGB shift", swatch(0), false),
  CardDef("threshold", "Threshold", swatch(3), false),
  CardDef("text", "Text", swatch(4), false),
  CardDef("scope", "Scope", swatch(5), false),
  CardDef("shake", "Shake", swatch(10), false),
  CardDef("displace", "Displace", swatch(11), false),
  CardDef("lut", "LUT", swatch(6), false),
  CardDef("gradient", "Gradient", swatch(15), false),
)

internal val FALLBACK = Color(0xFF8A8A93)

/** Blend between [over] (t = 0) and this colour (t = 1); alpha is always opaque. */
internal fun Color.mixOver(over: Color, t: Float): Color = Color(
  red = over.red + (red - over.red) * t,
  green = over.green + (green - over.green) * t,
  blue = over.blue + (blue - over.blue) * t,
)

/**
 * CompositionLocal carrying the current card/panel tint, set by [PanelCard] at
 * the top of every card. Panels read it via [panelTint] so they need no extra
 * tint threading — the card colour flows down the composition tree.
 */
val LocalPanelTint = compositionLocalOf<Color?> { null }

/** The tint a panel should use: the enclosing card's colour, or [fallback] outside a card. */
@Composable
fun panelTint(fallback: Color = Palette.primary): Color =
  LocalPanelTint.current ?: fallback

/** The shared corner radius of every card — panels are rounded, not boxy. */
val CardShape = RoundedCornerShape(6.dp)

/**
 * The control-card chrome: a subtle diagonal gradient fill (card colour mixed
 * toward the surface, easing to almost pure surface) over a 1dp border in the
 * card colour. [lit] brightens the border.
 */
@Composable
fun Modifier.card(colour: Color, lit: Boolean = false): Modifier =
  this
    .clip(CardShape)
    .background(
      Brush.linearGradient(
        listOf(
          colour.mixOver(Palette.surface1, 0.14f),
          colour.mixOver(Palette.surface1, 0.03f),
        )
      )
    )
    .border(1.dp, colour.copy(alpha = if (lit) 1f else 0.45f), CardShape)

/**
 * A themed card panel — the card chrome plus an optional vertical scroll and
 * padding. Publishing [colour] to [LocalPanelTint] lets every panel inside pick
 * it up via [panelTint], so panels recolour with their card.
 */
@Composable
fun PanelCard(
  colour: Color,
  modifier: Modifier = Modifier,
  scroll: Boolean = false,
  pad: Dp = 8.dp,
  content: @Composable () -> Unit,
) {
  // The provider wraps the whole Box, so everything in content reads this colour through
  // panelTint. A nested PanelCard overrides it for its own subtree only.
  CompositionLocalProvider(LocalPanelTint provides colour) {
    // The scroll modifier sits after the card chrome, so the clip, fill and border stay still
    // while the content scrolls. The padding comes after the scroll, so it scrolls with the
    // content rather than framing it.
    val scrollModifier = if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier
    // The caller's modifier comes first, so any size or outer padding it sets applies outside the
    // rounded chrome.
    Box(
      modifier.card(colour).then(scrollModifier).padding(pad),
    ) {
      content()
    }
  }
}

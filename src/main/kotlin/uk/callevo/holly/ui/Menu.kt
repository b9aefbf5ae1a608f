/*
 * Provides a small dropdown menu kit in Compose. PopupMenu opens a focusable popup and lays out
 * caller-supplied content in a width-fixed, height-capped, scrollable column. MenuHeading and
 * MenuRow are the items placed in that column. Rows and panel share MenuShape, so row highlights
 * round to the same corners as the panel.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Shared by the panel's clip and border and by each row's clip, so a lit row's background keeps
 * the panel's corner radius.
 */
private val MenuShape = RoundedCornerShape(4.dp)

/**
 * A dropdown panel — a true popup layer, so it never disturbs the layout and it closes on tap
 * outside ([onDismiss]).
 */
@Composable
fun PopupMenu(onDismiss: () -> Unit, width: Dp = 150.dp, content: @Composable ColumnScope.() -> Unit) {
  // A zero offset with TopStart puts the panel's top-left on the parent's top-left, so it covers
  // the anchor rather than dropping below it.
  Popup(alignment = Alignment.TopStart, offset = IntOffset(0, 0), onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
    // Clip, background and border come before verticalScroll, so they stay fixed while the content
    // scrolls. Content taller than 420dp scrolls instead of growing the panel.
    Column(
      Modifier
        .width(width)
        .heightIn(max = 420.dp)
        .clip(MenuShape)
        .background(Palette.surface1)
        .border(1.dp, Palette.line, MenuShape)
        .verticalScroll(rememberScrollState())
        .padding(4.dp),
      verticalArrangement = Arrangement.spacedBy(1.dp),
    ) { content() }
  }
}

@Composable
fun MenuHeading(text: String) {
  // Headings are plain text with no click handler, so they only label the rows that follow.
  BasicText(text, style = Type.label.copy(color = Palette.faint), modifier = Modifier.padding(start = 6.dp, top = 4.dp, bottom = 1.dp))
}

/** One row in a [PopupMenu]; [lit] marks the current selection, [colour] tints a leading square and the label. */
@Composable
fun MenuRow(label: String, tag: String, colour: Color? = null, lit: Boolean = false, onClick: () -> Unit) {
  // Each row is a fixed 22dp high, and its label is held to one line so long text cannot grow it.
  Row(
    Modifier
      .fillMaxWidth()
      .height(22.dp)
      .clip(MenuShape)
      .background(if (lit) Palette.line else Color.Transparent)
      .testTag(tag)
      .clickable(onClick = onClick)
      .padding(horizontal = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The 8dp swatch is drawn only when a colour is given, so untinted rows start with the label.
    if (colour != null) Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(colour))
    BasicText(
      label,
      style = Type.body.copy(
        color = when {
          // Lit takes precedence over colour, so a selected tinted row shows plain ink. Untinted
          // rows use ink at 85% alpha, which makes lit rows read slightly stronger.
          lit -> Palette.ink
          colour != null -> colour.mixOver(Palette.ink, 0.5f)
          else -> Palette.ink.copy(alpha = 0.85f)
        },
      ),
      maxLines = 1,
    )
  }
}

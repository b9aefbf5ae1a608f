/*
 * A two-axis pad composable draws two parameters of a PadPair as a point on a canvas and turns
 * pointer gestures into new value pairs passed to onChange. Values go through padTravel to become
 * canvas fractions for drawing, and valuesForTravel maps fractions back to values on input.
 * Pointer handling runs in one long-lived coroutine, so it reads arguments through
 * rememberUpdatedState holders and keeps gesture state in local variables. A secondary-button or
 * alt drag changes the width through onWidth, and the same press released without moving calls
 * onMenu. padGround paints a gradient only for pads whose x key matches one of three keys.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * xMod and yMod go to modBox to size a shaded box around the point; live is polled on every
 * redraw; a null width turns off alt-drag width changes.
 */
@Composable
internal fun FxPad(
  pair: PadPair,
  xValue: Double,
  yValue: Double,
  xText: String,
  yText: String,
  onChange: (Double, Double) -> Unit,
  modifier: Modifier = Modifier,
  compact: Boolean = false,
  size: Dp = if (compact) 58.dp else 96.dp,
  xMod: Double = 0.0,
  yMod: Double = 0.0,
  live: (() -> Pair<Double, Double>)? = null,
  width: Double? = null,
  onWidth: (Double) -> Unit = { },
  onMenu: (() -> Unit)? = null,
  chip: (@Composable () -> Unit)? = null
) {
  val tint = panelTint()
  // pointerInput(Unit) never restarts its coroutine, so without these holders the gesture loop
  // would keep writing through the pair and callbacks from the first composition.
  val writePair = rememberUpdatedState(onChange)
  val padPair = rememberUpdatedState(pair)
  val currentX = rememberUpdatedState(xValue)
  val currentY = rememberUpdatedState(yValue)
  val currentWidth = rememberUpdatedState(width)
  val latestOnWidth = rememberUpdatedState(onWidth)
  val latestOnMenu = rememberUpdatedState(onMenu)
  val measurer = rememberTextMeasurer()
  val valueStyle = Type.label.copy(color = Palette.dim, fontSize = 9.sp)

  Column(
    modifier = modifier.width(IntrinsicSize.Max).widthIn(min = size),
    verticalArrangement = Arrangement.spacedBy(1.dp),
    horizontalAlignment = Alignment.Start
  ) {
    Canvas(
      modifier = Modifier
        .size(size)
        .pointerInput(Unit) {
          awaitPointerEventScope {
            // Long.MIN_VALUE means there is no earlier press to pair with.
            var lastPressedAt = Long.MIN_VALUE
            var pressed = false
            var moved = false
            var altMode = false
            var altStartY = 0.0
            var altStartWidth = 0.0
            // A null anchor means no drag reference yet; every primary press clears it.
            var anchor: PadTravel? = null
            var anchorPx = 0.0
            var anchorPy = 0.0
            var anchorFine = false

            fun writePadTravel(travel: PadTravel) {
              val (x, y) = valuesForTravel(padPair.value, travel)
              writePair.value(x, y)
            }

            // Coarse presses jump to the pointer; fine (shift) drags move relative to an anchor.
            fun writeDrag(point: Offset, fine: Boolean) {
              // this.size is the pointer scope's pixel size, not the Dp parameter.
              val w = this.size.width.toDouble()
              val h = this.size.height.toDouble()
              val px = point.x.toDouble()
              val py = point.y.toDouble()
              if (anchor == null && !fine) {
                writePadTravel(travelFromPoint(w, h, px, py))
                return
              }
              // Toggling shift mid-drag re-anchors at the current value, so the point does not
              // jump. Once anchored, the drag stays relative even after shift is released, until
              // the next press clears the anchor.
              if (anchor == null || fine != anchorFine) {
                anchor = padTravel(padPair.value, currentX.value, currentY.value)
                anchorPx = px
                anchorPy = py
                anchorFine = fine
              }
              writePadTravel(
                travelFromPadDrag(
                  anchor!!,
                  anchorPx,
                  anchorPy,
                  w,
                  h,
                  px,
                  py,
                  if (anchorFine) 0.2 else 1.0
                )
              )
            }

            while (true) {
              val event = awaitPointerEvent()
              // Only the first change in an event is followed; events without changes are skipped.
              val change = event.changes.firstOrNull() ?: continue
              val fine = event.keyboardModifiers.isShiftPressed
              when (event.type) {
                PointerEventType.Press -> {
                  // Width mode leaves lastPressedAt and the anchor untouched, so it does not
                  // affect double-press detection.
                  if (event.buttons.isSecondaryPressed || event.keyboardModifiers.isAltPressed) {
                    altMode = true
                    pressed = true
                    moved = false
                    // Dividing by density measures y in dp, so the 0.5 threshold and widthFromDrag
                    // do not depend on screen density.
                    altStartY = change.position.y.toDouble() / density
                    // A null width starts from 0.0, but the null check on the move path stops
                    // onWidth from being called anyway.
                    altStartWidth = currentWidth.value ?: 0.0
                    change.consume()
                    continue
                  }
                  altMode = false
                  val timestamp = change.uptimeMillis
                  // Here moved still holds the previous gesture's value. Example: presses at 1000
                  // ms and 1200 ms with no drag give a gap of 200, which is under 350, so both
                  // axes reset to defaults.
                  val isDoublePress = lastPressedAt != Long.MIN_VALUE &&
                    timestamp - lastPressedAt < 350 &&
                    !moved
                  // Resetting to the sentinel means a third quick press, say at 1300 ms, starts a
                  // new pair instead of counting as another double.
                  lastPressedAt = if (isDoublePress) Long.MIN_VALUE else timestamp
                  pressed = true
                  moved = false
                  anchor = null
                  if (isDoublePress) {
                    writePair.value(
                      padPair.value.x.default,
                      padPair.value.y.default
                    )
                  } else {
                    writeDrag(change.position, fine)
                  }
                  change.consume()
                }
                // Exit and Enter are handled like Move, so a drag that leaves the pad keeps
                // updating.
                PointerEventType.Move,
                PointerEventType.Exit,
                PointerEventType.Enter -> {
                  if (pressed && altMode) {
                    val y = change.position.y.toDouble() / density
                    // Once set, moved stays true until the next press, so the release will not
                    // open the menu.
                    if (abs(y - altStartY) > 0.5) moved = true
                    if (moved && currentWidth.value != null) {
                      latestOnWidth.value(
                        widthFromDrag(altStartWidth, altStartY, y)
                      )
                    }
                    change.consume()
                    continue
                  }
                  // change.pressed ignores moves arriving after the button has already lifted.
                  if (pressed && change.pressed) {
                    moved = true
                    writeDrag(change.position, fine)
                    change.consume()
                  }
                }
                PointerEventType.Release -> {
                  // A width-mode press released within 0.5 dp of where it started counts as a
                  // click and opens the menu.
                  if (pressed && altMode && !moved) {
                    latestOnMenu.value?.invoke()
                  }
                  // The anchor survives release; only the next primary press clears it.
                  pressed = false
                  altMode = false
                }
              }
            }
          }
        }
    ) {
      val width = this.size.width
      val height = this.size.height
      val radius = CornerRadius(4.dp.toPx())
      drawRoundRect(Palette.surface0, cornerRadius = radius)
      padGround(pair, radius)
      drawRoundRect(
        Palette.line,
        cornerRadius = radius,
        style = Stroke(width = 1.dp.toPx())
      )
      // Either centre may be null, and then no line is drawn on that axis; y is flipped because
      // travel 1.0 is the top edge.
      val (centreX, centreY) = padCentre(pair)
      centreX?.let {
        drawLine(
          Palette.line,
          Offset((it * width).toFloat(), 0f),
          Offset((it * width).toFloat(), height),
          strokeWidth = 1.dp.toPx()
        )
      }
      centreY?.let {
        drawLine(
          Palette.line,
          Offset(0f, ((1.0 - it) * height).toFloat()),
          Offset(width, ((1.0 - it) * height).toFloat()),
          strokeWidth = 1.dp.toPx()
        )
      }
      // Drawing uses the xValue and yValue arguments directly, not the holders the gesture loop
      // reads.
      val shown = padTravel(pair, xValue, yValue)
      // The box's top is above its bottom in travel units; the 2-pixel minimum keeps a very small
      // modulation visible.
      modBox(shown, xMod, yMod)?.let { box ->
        drawRect(
          Palette.lane.copy(alpha = 0.25f),
          Offset(
            (box.left * width).toFloat(),
            ((1.0 - box.top) * height).toFloat()
          ),
          Size(
            ((box.right - box.left) * width).toFloat().coerceAtLeast(2f),
            ((box.top - box.bottom) * height).toFloat().coerceAtLeast(2f)
          )
        )
      }
      val point = Offset(
        (shown.x * width).toFloat(),
        ((1.0 - shown.y) * height).toFloat()
      )
      drawLine(tint.copy(alpha = 0.35f), Offset(point.x, 0f), Offset(point.x, height), strokeWidth = 1.dp.toPx())
      drawLine(tint.copy(alpha = 0.35f), Offset(0f, point.y), Offset(width, point.y), strokeWidth = 1.dp.toPx())
      drawCircle(tint, radius = 4.dp.toPx(), center = point)
      // The hollow live marker is joined to the set point by a line.
      live?.invoke()?.let { (x, y) ->
        val liveTravel = padTravel(pair, x, y)
        val livePoint = Offset(
          (liveTravel.x * width).toFloat(),
          ((1.0 - liveTravel.y) * height).toFloat()
        )
        drawLine(Palette.lane.copy(alpha = 0.5f), point, livePoint, strokeWidth = 1.dp.toPx())
        drawCircle(Palette.lane, radius = 4.dp.toPx(), center = livePoint, style = Stroke(width = 2.dp.toPx()))
      }
      // The x text sits bottom-left and the y text top-right, each inset by the padding.
      val padding = 3.dp.toPx()
      val xLayout = measurer.measure(xText, valueStyle)
      drawText(
        xLayout,
        topLeft = Offset(padding, height - xLayout.size.height - padding / 2)
      )
      val yLayout = measurer.measure(yText, valueStyle)
      drawText(
        yLayout,
        topLeft = Offset(width - yLayout.size.width - padding, padding / 2)
      )
    }
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.Start)
    ) {
      BasicText(pair.name, style = Type.label, maxLines = 1)
      chip?.invoke()
    }
  }
}

// Tinted gradient behind the pad for hue axes.
private fun DrawScope.padGround(pair: PadPair, r: CornerRadius) {
  // The match is on the x key alone; the y key is not checked.
  if (pair.x.key == "scope.hue") {
    val wheel = listOf(
      0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
      0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    ).map { Color(it) }
    drawRoundRect(Brush.horizontalGradient(wheel), cornerRadius = r, alpha = 0.4f)
    drawRoundRect(
      Brush.verticalGradient(listOf(Color(0x00808080), Color(0xFF808080))),
      cornerRadius = r,
      alpha = 0.7f
    )
    return
  }

  // Pads with any other x key get no gradient.
  if (pair.x.key != "feedback.hueShift" && pair.x.key != "echo.hueShift") return
  val wheel = listOf(
    0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000,
    0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF
  ).map { Color(it) }
  drawRoundRect(Brush.horizontalGradient(wheel), cornerRadius = r, alpha = 0.3f)
  drawRoundRect(
    Brush.verticalGradient(listOf(Color(0xFF808080), Color(0x00808080))),
    cornerRadius = r,
    alpha = 0.6f
  )
}

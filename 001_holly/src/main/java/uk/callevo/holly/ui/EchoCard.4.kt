package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.PARAM_BY_KEY
import uk.callevo.holly.engine.text

/**
 * The delay pad: a canvas that takes the drag and hold gestures, the division
 * labels under it, and a one-line readout of the current time and feedback.
 */
@Composable
private fun DelayPad(
  lookNow: () -> EchoLook,
  latched: Boolean,
  onChange: (Double, Double) -> Unit,
  onHold: (Boolean) -> Unit,
) {
  // Map.getValue throws if the key is absent, so "echo.feedback" must exist in PARAM_BY_KEY.
  val spec = PARAM_BY_KEY.getValue("echo.feedback")
  // The gesture handler outlives recompositions, so it reads the latest callbacks through these
  // states instead of capturing stale ones.
  val changeState = rememberUpdatedState(onChange)
  val holdState = rememberUpdatedState(onHold)
  val currentState = rememberUpdatedState(lookNow)
  // Derived so that readers only react when the text or the sign actually changes.
  val said by remember {
    derivedStateOf {
      val look = currentState.value()
      "${echoTimeText(look.time)} · ${text(spec, look.feedback)}"
    }
  }
  // Zero feedback counts as positive, so the sign is never 0.
  val sign = remember { derivedStateOf { if (currentState.value().feedback < 0.0) -1.0 else 1.0 } }
  // The parameter currently held under the finger, if any.
  val held = remember { mutableStateOf<EngineParam?>(null) }
  val tint = panelTint()
  Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
    // Keyed on the handler states, not on the draw inputs, so redraws don't
    // restart a running gesture.
    val gesture = remember(holdState, changeState, spec) {
      // With pointerInput keyed on Unit, this one remembered handler runs for the pad's lifetime.
      PointerInputEventHandler { awaitPointerEventScope { delayPadDrag(spec, held, holdState, changeState, sign) } }
    }
    Canvas(
      Modifier
        .width(PAD_W)
        .height(PAD_H)
        .testTag("echo-delay-pad")
        .pointerInput(Unit, gesture),
    ) {
      drawDelayPad(spec, tint, latched, currentState, held, sign)
    }
    // Labels under the divisions: first, last, and every other one in between.
    androidx.compose.foundation.layout.Box(Modifier.width(PAD_W).height(11.dp)) {
      // n is the last index, so label i sits at fraction i/n; with 7 divisions, index 3 lands at
      // half of PAD_W. This needs at least two divisions.
      val n = ECHO_DIVISIONS.size - 1
      ECHO_DIVISIONS.forEachIndexed { i, (_, name) ->
        if (i != 0 && i != n && i % 2 != 0) return@forEachIndexed
        val x = PAD_W * (i.toFloat() / n)
        BasicText(
          name,
          Modifier.offset(x = if (i == 0) 0.dp else if (i == n) x - 22.dp else x - 6.dp),
          style = Type.label.copy(color = Palette.faint, fontSize = 8.sp),
          maxLines = 1,
        )
      }
    }
    // The reading in the pad's own words, with a hint while it is not latched.
    BasicText(
      text = said + if (!latched) "   press to throw" else "",
      style = Type.readout,
      maxLines = 1,
    )
  }
}

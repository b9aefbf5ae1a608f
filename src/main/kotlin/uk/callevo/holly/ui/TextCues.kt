package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.SlotAddress

/** How many characters fit on screen. */
const val TEXT_ROW = 32

private val TEXT_CUES_WIDTH = 170.dp

/**
 * The cue list for a slot's text, one cue per line.
 *
 * The line under the cursor is sent to the engine whenever it differs from what
 * the engine is currently showing, so moving through the list with the cursor keys
 * walks the screen through the cues. The whole list is kept in the app state.
 */
@Composable
fun TextCues(app: AppState, at: SlotAddress, modifier: Modifier = Modifier) {
    val texts by app.client.texts.collectAsState()
    val stateLine = texts[at].orEmpty()
    // Keyed on the slot, so switching slots rebuilds the draft. With no saved list, it starts from
    // what the engine shows, with the cursor at the end.
    val draft = remember(at) {
        val cues = app.textCues[at] ?: stateLine
        mutableStateOf(TextFieldValue(cues, TextRange(cues.length)))
    }
    val tint = panelTint()
    val shape = RoundedCornerShape(4.dp)

    Column(
        modifier = modifier.width(TEXT_CUES_WIDTH),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText("CUES  ↑↓", style = Type.label.copy(color = Palette.faint))
        // Every edit or cursor move saves the whole list. The cue at the selection start is sent
        // only when it differs from the engine's text.
        BasicTextField(
            value = draft.value,
            onValueChange = { next ->
                draft.value = next
                app.textCues = app.textCues + (at to next.text)
                val show = cueAt(next.text, next.selection.start)
                if (show != stateLine) app.client.setText(at, show)
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .testTag("text-cues")
                .onFocusChanged { app.typing = it.isFocused }
                .background(Palette.surface0, shape)
                .border(1.dp, tint.copy(alpha = 0.4f), shape)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            readOnly = false,
            textStyle = Type.readout.copy(color = Palette.ink),
            cursorBrush = SolidColor(tint),
            decorationBox = { inner ->
                if (draft.value.text.isEmpty()) BasicText(
                    "a line a cue",
                    style = Type.readout.copy(color = Palette.faint),
                )
                inner()
            },
        )
        // This counts the engine's current text, not the draft, and turns to the warning colour
        // past TEXT_ROW.
        BasicText(
            "${stateLine.length}/$TEXT_ROW on screen",
            style = Type.label.copy(
                color = if (stateLine.length > TEXT_ROW) Palette.warning else Palette.faint,
            ),
        )
    }
}

/** The line the offset is on — one cue, a line counted by its newlines. */
fun cueAt(text: String, offset: Int): String {
    // Clamping keeps a selection that is past the end of the text from making the substring calls
    // throw.
    val at = offset.coerceIn(0, text.length)
    // Searching from at - 1 puts a cursor placed just after a newline on the following line. With
    // "ab\ncd", offset 3 gives "cd" and offset 2 gives "ab". At offset 0 the search finds nothing,
    // so the start is 0.
    val start = text.lastIndexOf('\n', startIndex = at - 1).let { if (it < 0) 0 else it + 1 }
    val end = text.indexOf('\n', startIndex = at).let { if (it < 0) text.length else it }
    return text.substring(start, end)
}

package uk.callevo.holly.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Title bar insets: [start] is how far the leading content is pushed in,
 * [height] how tall the bar is. Both default to zero.
 */
@Immutable
data class TitleBarInset(val start: Dp = 0.dp, val height: Dp = 0.dp)

package uk.callevo.holly.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/** The inset the custom title bar's contents must clear; zero by default. */
val LocalTitleBarInset = staticCompositionLocalOf { TitleBarInset() }

/**
 * A modifier that makes its element a drag handle for the window. The default is inert.
 */
val LocalWindowDrag: ProvidableCompositionLocal<Modifier> = staticCompositionLocalOf { Modifier }

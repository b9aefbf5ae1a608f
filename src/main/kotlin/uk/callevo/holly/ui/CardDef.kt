/*
 * One card's definition; CardTheme stores its override under "theme.<key>" and falls back to
 * `shipped` when none is set.
 */
package uk.callevo.holly.ui

import androidx.compose.ui.graphics.Color

data class CardDef(val key: String, val label: String, val shipped: Color, val section: Boolean)

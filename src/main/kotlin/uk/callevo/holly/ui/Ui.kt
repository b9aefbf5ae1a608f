package uk.callevo.holly.ui

import androidx.compose.ui.unit.dp

/** Shared measures. */
object Ui {
    /** A single 1dp rule. */
    val hairline = 1.dp
}

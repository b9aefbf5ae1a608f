package uk.callevo.holly.ui

import androidx.compose.runtime.Composable

/** Collects a settings page's rows in the order they are added. */
class SettingsRowsScope {
    internal val rows = mutableListOf<@Composable () -> Unit>()

    fun row(content: @Composable () -> Unit) {
        // Adding the same content twice shows it twice, in order.
        rows += content
    }
}

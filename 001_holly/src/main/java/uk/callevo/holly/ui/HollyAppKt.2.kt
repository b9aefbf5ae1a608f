package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val Dim = Palette.Dim

@Composable
private fun NoEngine(reason: String?, engineStatus: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText("No engine is answering.", style = Type.body)
        // A null reason falls back to "connecting", so this dimmed line always has text.
        BasicText(reason ?: "connecting", style = Type.readout.copy(color = Dim))
        // An empty status adds no row at all, rather than a blank dimmed line.
        if (engineStatus.isNotEmpty()) BasicText(engineStatus, style = Type.readout.copy(color = Dim))
    }
}

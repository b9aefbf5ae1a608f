package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

// MIDI bindings list: one row per binding, with its slot label, description and a chip
// that clears the binding.
private fun SettingsRowsScope.midiRows(
    midi: State<MidiState>,
    rack: State<RackState>,
    app: AppState,
) {
    // With no bindings, only this placeholder row is shown, because the loop below adds nothing.
    if (midi.value.bindings.isEmpty()) {
        row { RowLabel("no bindings yet") }
    }
    midi.value.bindings.forEach { b ->
        row {
            // The master chain is shown as "M", other chains as letters from 'A'.
            val where = if (b.at.channel == rack.value.masterChain) "M"
            else ('A' + b.at.channel).toString()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = ROW_PAD_H, vertical = ROW_PAD_V - 3.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Slots are shown 1-based, so channel 1 slot 0 reads "B1" unless it is the master
                // chain. The weighted label takes the width left over by the note and the chip.
                RowLabel("$where${b.at.slot + 1}  ${b.key}", Modifier.weight(1f))
                // One line only, so a long description cannot make the row taller.
                BasicText(b.describes, style = Note, maxLines = 1)
                // The binding is cleared by its own index, not by its position in this list.
                Chip("x", selected = false, tint = Palette.error, onClick = { app.client.clearMidiBinding(b.index) })
            }
        }
    }
}

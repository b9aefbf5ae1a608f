package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.log10
import kotlin.math.max
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.AudioInputSettings

private val Value = TextStyle(
  fontFamily = FontFamily.Monospace,
  fontSize = 13.sp,
  color = HollyTheme.fg,
)

/** Gain step chips with the current gain in dB, plus a reset chip when the gain isn't unity. */
@Composable
private fun gainButtonsRow(app: AppState, settings: AudioInputSettings) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    // The gain chips move the value by a factor of 2. This equals 6.02dB.
    Chip("-6", false, enabled = true) {
      app.client.setAudioInput(settings.gain / 2.0)
    }
    // Indicate the current value in dB.
    val db = 20.0 * log10(max(settings.gain, 0.0001))
    // A gain of 0.0001 or less shows as -80 dB, keeping log10 away from zero.
    BasicText(
      "${fmt(db, 0)} dB",
      modifier = Modifier.width(48.dp),
      style = Value.copy(fontFamily = FontFamily.Monospace),
    )
    Chip("+6", false, enabled = true) {
      app.client.setAudioInput(settings.gain * 2.0)
    }
    // Exact comparison works because halving and doubling by 2 are exact in binary floating point,
    // so -6 then +6 returns to exactly 1.0.
    if (settings.gain != 1.0) {
      Chip("0", false, enabled = true) { app.client.setAudioInput(1.0) }
    }
  }
}

/** The "Gain" settings row holding the gain chips. */
@Composable
private fun gainRow(app: AppState, settings: AudioInputSettings) {
  SettingsControlRow("Gain") {
    gainButtonsRow(app, settings)
  }
}

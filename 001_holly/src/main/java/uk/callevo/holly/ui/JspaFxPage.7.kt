package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.ln
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.JspaFxLink

// --------------------------------------------------------------------- fx page

@Composable
private fun FilterGate(app: AppState, l: JspaFxLink) {
    // Two gates (low-pass below and high-pass above) set where this link's
    // movement counts as on; an unset gate reads "any move".
    val span = ln(1000.0)
    // Both norm conversions below take this one span, so the fader position and the value sent
    // share a scale.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = ROW_PAD_H, vertical = ROW_PAD_V - 3.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        RowLabel("Counts as on")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText("low-pass below", modifier = Modifier.width(104.dp), style = Type.readout)
            // An unset (zero or negative) low-pass gate parks the fader at 1.0, its default end. A
            // change is sent as gate 0, carrying the same formatted text the readout shows.
            Fader(
                value = if (l.onBelowHz > 0.0) filterGateToNorm(span, l.onBelowHz) else 1.0,
                onChange = { n -> app.jspaSendSetFilter(l.linkId, 0, filterGateSaid(filterGateFromNorm(span, n))) },
                modifier = Modifier.weight(1f).testTag("jspa-filter-below"),
                defaultValue = 1.0,
            )
            // Uses the same "> 0.0" test as the fader, so the readout and the handle agree on
            // whether the gate is set.
            BasicText(
                if (l.onBelowHz > 0.0) filterGateSaid(l.onBelowHz) else "any move",
                modifier = Modifier.width(64.dp),
                style = Type.readout, maxLines = 1,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText("high-pass above", modifier = Modifier.width(104.dp), style = Type.readout)
            // Mirrors the low-pass fader: unset parks at 0.0, and changes go out as gate 1.
            Fader(
                value = if (l.onAboveHz > 0.0) filterGateToNorm(span, l.onAboveHz) else 0.0,
                onChange = { n -> app.jspaSendSetFilter(l.linkId, 1, filterGateSaid(filterGateFromNorm(span, n))) },
                modifier = Modifier.weight(1f).testTag("jspa-filter-above"),
                defaultValue = 0.0,
            )
            BasicText(
                if (l.onAboveHz > 0.0) filterGateSaid(l.onAboveHz) else "any move",
                modifier = Modifier.width(64.dp),
                style = Type.readout, maxLines = 1,
            )
        }
    }
}

package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import kotlin.collections.getOrNull
import kotlin.math.abs
import uk.callevo.holly.app.AppState

// The stutter section of the page: a toggle per channel, then a row of chips
// that sets how dark a repeat sits on every channel at once.
internal fun stutterRows(app: AppState): List<@Composable () -> Unit> = listOf(
    {
        val follow by app.client.follow.collectAsState()
        val rack by app.client.rack.collectAsState()
        Column {
            for (ch in 0 until rack.channels) {
                // A channel with no follow entry yet counts as stuttering.
                val on = follow.getOrNull(ch)?.stutter ?: true
                SettingsToggleRow(
                    "${'A' + ch} repeats its clip",
                    on,
                    "loops a long repeat, holds a short one"
                ) {
                    // Sends the inverse of what's shown, so a missing entry's first tap turns
                    // stutter off.
                    app.client.setFollow(ch, stutter = !on)
                }
            }
        }
    },
    {
        val follow by app.client.follow.collectAsState()
        val rack by app.client.rack.collectAsState()
        // Chips appear only once channel 0 has a follow entry, and its stutterDark alone decides
        // which chip is lit.
        follow.firstOrNull()?.let { f0 ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (d in listOf(0.0, 0.25, 0.5, 0.75)) {
                    // Lit within 0.01 of the preset, so 0.2501 still lights 25%; a value between
                    // presets lights none.
                    Chip(
                        "${(d * 100).toInt()}%",
                        abs(f0.stutterDark - d) < 0.01,
                        dense = true
                    ) {
                        // Sets every channel, one call each, including channels without a follow
                        // entry.
                        for (ch in 0 until rack.channels) {
                            app.client.setFollow(ch, stutterDark = d)
                        }
                    }
                }
            }
        }
    }
)

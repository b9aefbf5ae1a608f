/*
 * Draws a fixed-width picker of colour tables for one rack slot, built from three client states
 * (the table library, the rack and the link) that it collects as Compose state, so any change to
 * them redraws it. The current choice is not kept here: it is read back from the rack each time
 * and compared with the listed names. Tapping a chip sends setLut for the slot, and the refresh
 * chip asks the client for a new listing.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.SlotAddress

/**
 * Width of the whole picker; the folder path at the bottom is cut from its start to fit it.
 */
private val LUT_PICKER_WIDTH = 150.dp

/**
 * Picks which .cube table colour-processes a slot.
 *
 * Choices come from the engine's directory listing. A stored name the engine no longer
 * lists still shows, flagged so a missing file is not mistaken for "none".
 *
 * Only offered when the engine reports the "lutLibrary" capability.
 */
@Composable
fun LutPicker(
    app: AppState,
    at: SlotAddress,
    modifier: Modifier = Modifier,
) {
    val library by app.client.luts.collectAsState()
    val rack by app.client.rack.collectAsState()
    val link by app.client.link.collectAsState()
    // The slot's stored file name, compared exactly with the library names; an empty string means
    // no table, which is what the "none" chip tests for.
    val current = rack.lutAt(at)

    Column(
        modifier = modifier.width(LUT_PICKER_WIDTH),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight pushes the refresh chip to the right edge of the header.
            BasicText("TABLES", style = Type.label.copy(color = Palette.faint), modifier = Modifier.weight(1f))
            if (link.can("lutLibrary")) {
                Chip(
                    "↻",
                    selected = false,
                    modifier = Modifier.width(22.dp).testTag("lut-refresh"),
                    compact = true,
                ) {
                    // Only the request is sent here; the list below changes only when the
                    // collected luts state changes.
                    app.client.requestLuts()
                }
            }
        }

        if (!link.can("lutLibrary")) {
            BasicText("this engine has no table folder", style = Type.label.copy(color = Palette.faint))
            // Leaves the outer Column's content early, so without the capability neither the list
            // nor the folder path is drawn.
            return@Column
        }

        // The table list takes the remaining height and scrolls.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Chip(
                "none",
                selected = current.isEmpty(),
                modifier = Modifier.fillMaxWidth().testTag("lut-none"),
                compact = true,
                leading = true,
            ) {
                // Sending an empty name clears the slot, which then selects this chip.
                app.client.setLut(at, "")
            }
            // The test tag keeps the full file name, so "a" and "a.cube" get distinct tags even
            // though both are labelled "a".
            for (name in library.names) {
                // Shown without the .cube suffix.
                Chip(
                    name.removeSuffix(".cube"),
                    selected = current == name,
                    modifier = Modifier.fillMaxWidth().testTag("lut-$name"),
                    compact = true,
                    leading = true,
                ) {
                    app.client.setLut(at, name)
                }
            }
            // For example, a stored "warm.cube" that is missing from the list shows as "warm ?",
            // always selected; its empty click handler means tapping it does nothing.
            if (current.isNotEmpty() && current !in library.names) {
                // A stored table the engine no longer lists, shown in the warning colour.
                Chip(
                    current.removeSuffix(".cube") + " ?",
                    selected = true,
                    modifier = Modifier.fillMaxWidth(),
                    compact = true,
                    tint = Palette.warning,
                    leading = true,
                ) {}
            }
            // Shown only once a listing has arrived, so an empty list before any listing shows no
            // message.
            if (library.listed && library.names.isEmpty()) {
                BasicText("no .cube files yet", style = Type.label.copy(color = Palette.faint))
            }
        }
        // With StartEllipsis a long path keeps its end, the folder's own name, in view.
        if (library.dir.isNotEmpty()) {
            BasicText(
                library.dir,
                style = Type.label.copy(color = Palette.faint),
                maxLines = 1,
                overflow = TextOverflow.StartEllipsis,
            )
        }
    }
}

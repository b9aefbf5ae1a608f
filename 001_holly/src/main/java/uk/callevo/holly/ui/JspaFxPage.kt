package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JSPA_EFFECTS

@Composable
fun JspaFxPage(app: AppState) {
    JspaFxMap(app)
}

/** One section per jspa effect: its head and, while open, its settings rows. */
@Composable
fun JspaFxMap(app: AppState) {
    // Each state is collected so the page recomposes whenever the client updates it.
    val rack = app.client.rack.collectAsState()
    val follow = app.client.follow.collectAsState()
    val audioLink = app.client.audioLink.collectAsState()
    val jspaParams = app.client.jspaParams.collectAsState()
    val effects = app.client.jspaFx.collectAsState()
    // Opened by hand; an effect that is sounding opens by itself anyway.
    val opened = remember { mutableStateOf(emptySet<String>()) }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // One readout per rack channel.
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText("JSPA FX",
                Modifier.weight(1f),
                style = Type.label.copy(color = Palette.dim,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
            )
            BasicText(
                (0 until rackOf(rack).channels).joinToString("  ") { g ->
                    readoutChannel(rack, follow, g)
                },
                style = Type.readout.copy(color = Palette.faint),
            )
        }

        // Only one note shows: a missing engine outranks an empty parameter table.
        if (linksOf(effects).isEmpty()) {
            SettingsNote("This engine does not load jspa's effects.")
        } else if (tableOf(jspaParams).isEmpty()) {
            // Nothing has said what it has yet, or there is no jspa listening at all.
            SettingsNote(
                if (audioLinkOf(audioLink)?.state == "up")
                    "jspa has not said what it has yet."
                else
                    "No jspa attached. Nothing loads until one is: the chains are as you left them.",
            )
        }

        for (fx in JSPA_EFFECTS) {
            // Effects this engine does not load are skipped, so the list follows JSPA_EFFECTS
            // order but may show fewer.
            val link = linksOf(effects).firstOrNull { it.id == fx.id } ?: continue
            // Channel indices run from 0 below the rack's channel count; with no channels nothing
            // is lit.
            val lit = (0 until rackOf(rack).channels).filter { g -> soundingOf(follow, audioLink, fx, g) }
            // A section sounding on any channel stays open even after it is closed by hand, until
            // it stops sounding.
            val open = fx.id in openedOf(opened) || lit.isNotEmpty()
            EffectHead(
                fx.label, open, link.rows.size,
                // The routes count only while it sounds here.
                sounding = lit.joinToString("") { g -> routeChannel(rack, g) },
                loaded = link.loaded.joinToString("") { g -> loadedChannel(rack, g) },
                on = link.on,
                onOpen = { toggleOpen(fx, opened) },
                onLoads = { app.client.setJspaFx(fx.id, !link.on) },
                modifier = Modifier.testTag("jspa-fx-${fx.id}"),
            )
            // Settings rows are only composed while the section is open; closed ones show just the
            // head.
            if (!open) continue
            SettingsRows { settingsRows(fx, app, link, jspaParams, this) }
        }

        SettingsNote(
            "A loaded effect goes into the chain's first empty slot, or uses one already there;" +
            " one you put there yourself is never taken out." +
            " Its routes count only while the effect sounds, and fade as it is let go.",
        )
    }
}

/*
 * Draws the scene library panel, which appears only when the link reports the "presetLibrary"
 * capability. Library and link state come from client flows, and panel settings live on AppState.
 * A header chip flips app.recallMatrix, and that flag is read on every recall. A name row edits
 * app.presetDraft and saves it as a new scene. The scene grid splits the presets into rows as wide
 * as the panel allows, and each scene has recall, over-save and delete actions. NameField reports
 * focus through onTyping, which SceneList writes into app.typing.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import uk.callevo.holly.app.AppState

/** Width of one scene column; the panel fits as many of these as it can. */
val SCENE_COLUMN: Dp = 236.dp

/** The scene library, laid out in columns across the panel. */
@Composable
fun SceneList(app: AppState, modifier: Modifier = Modifier) {
    // Collecting both flows as State makes the panel recompose whenever the library or link
    // changes.
    val library by app.client.library.collectAsState()
    val link by app.client.link.collectAsState()
    // Without the preset-library capability the panel isn't shown.
    if (!link.can("presetLibrary")) return
    // Computed once per composition and shared by the current scene's name and its rule.
    val tint = panelTint()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Header, then name entry and save for a new scene.
        Row(
            Modifier.widthIn(max = SCENE_COLUMN),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            BasicText("SCENES", Modifier.weight(1f), style = Type.label)
            // This flips a single app-wide flag that each loadPreset call below reads at tap time,
            // so it applies to every recall rather than being stored per scene.
            Chip(
                "+mod", selected = app.recallMatrix,
                modifier = Modifier.width(40.dp),
            ) { app.recallMatrix = !app.recallMatrix }
        }
        Row(
            Modifier.widthIn(max = SCENE_COLUMN),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Focus is forwarded into app.typing, and NameField sets it back to false when the
            // field leaves composition.
            NameField(
                app.presetDraft, { app.presetDraft = it }, "new scene",
                Modifier.weight(1f),
                onTyping = { app.typing = it },
            )
            Chip(
                "save", tint = Palette.warning,
                modifier = Modifier.width(40.dp).testTag("scene-save"),
            ) {
                // The draft is trimmed, so a whitespace-only draft saves nothing and is left in
                // the field. For example, "  Intro " saves as "Intro" and the field then clears.
                val name = app.presetDraft.trim()
                if (name.isNotEmpty()) {
                    app.client.savePreset(name)
                    app.presetDraft = ""
                }
            }
        }

        // The weight gives the grid whatever height the two header rows leave, and the grid
        // scrolls inside that height.
        BoxWithConstraints(Modifier.weight(1f)) {
            // The panel's width decides how many fixed-width scene columns fit.
            val columns = max(1, (maxWidth / SCENE_COLUMN).toInt())
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // An empty list produces no chunks below, so this line is the only content shown.
                if (library.presets.isEmpty()) {
                    BasicText(
                        "none saved yet",
                        style = Type.label.copy(color = Palette.faint),
                    )
                }
                // Each chunk holds up to columns scenes, and only the last one can be shorter. For
                // example, 5 scenes in 2 columns give rows of 2, 2 and 1.
                library.presets.chunked(columns).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { p ->
                            val current = p.id == library.preset
                            Row(
                                Modifier.weight(1f).height(22.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // tapping a scene's name recalls it
                                BasicText(
                                    p.name.ifEmpty { p.id },
                                    Modifier.testTag("scene-${p.id}").clickable {
                                        // The recallMatrix value is read when the tap happens, so
                                        // toggling the header chip changes later recalls.
                                        app.client.loadPreset(p.id, app.recallMatrix)
                                    },
                                    style = Type.body.copy(
                                        color = if (current) tint else Palette.ink.copy(alpha = 0.85f),
                                    ),
                                    maxLines = 1,
                                )
                                // the recalled scene reads at a glance
                                Box(
                                    Modifier.weight(1f).height(1.dp)
                                        .background(tint.copy(alpha = if (current) 0.8f else 0.3f)),
                                )
                                // over-save the scene under its own name
                                Chip(
                                    "sav", tint = Palette.warning,
                                    modifier = Modifier.width(30.dp)
                                        .testTag("scene-over-${p.id}"),
                                ) {
                                    // This passes the same text the label shows, falling back to
                                    // the id when the name is empty.
                                    app.client.savePreset(p.name.ifEmpty { p.id })
                                }
                                Chip(
                                    "x",
                                    modifier = Modifier.width(22.dp)
                                        .testTag("scene-delete-${p.id}"),
                                    tint = Palette.error,
                                ) {
                                    // Deletion goes by id, not by the displayed name.
                                    app.client.deletePreset(p.id)
                                }
                            }
                        }
                        // Each weighted filler box takes the place of a missing scene, so a short
                        // last row keeps its cells as wide as a full row. For example, 1 scene in
                        // 2 columns gets one filler.
                        repeat(columns - row.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/** A short single-line text field; reports its focus through [onTyping]. */
@Composable
fun NameField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    onTyping: (Boolean) -> Unit = {},
) {
    // The background and the border share this shape so their corners match.
    val shape = RoundedCornerShape(4.dp)
    // Reporting false on dispose keeps app.typing from staying true when the field disappears
    // while it has focus.
    DisposableEffect(Unit) { onDispose { onTyping(false) } }
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .onFocusChanged { onTyping(it.isFocused) }
            .width(160.dp)
            .height(22.dp)
            .background(Palette.surface0, shape)
            .border(1.dp, Palette.line, shape)
            .padding(horizontal = 6.dp, vertical = 3.dp),
        textStyle = Type.readout,
        singleLine = true,
        cursorBrush = SolidColor(Palette.primary),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The hint is drawn only while the value is empty. inner() must still be called in
                // every case, or the typed text and the cursor would not appear.
                BasicText(hint, style = Type.readout.copy(color = Palette.faint))
            }
            inner()
        },
    )
}

package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

/** The program + crossfader + mix column of the narrow layout. */
@Composable
private fun narrowProgramContent(
    app: AppState,
    maxPicture: Dp,
    surface: @Composable (Int, Modifier) -> Unit,
    linkDelegate: State<LinkState>,
) {
    // Puts a 4.dp gap between the picture, the crossfader and the mix row.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val client = app.client
        // Reading the State's value here ties this column's recomposition to changes in the link,
        // and through it to the session.
        val link = linkDelegate.value
        val session = link.session

        // The program output, full width, bounded to a 16:9 picture no taller than maxPicture,
        // and kept clear of the top-right corner while settings are open.
        val surfaceModifier =
            Modifier.align(Alignment.CenterHorizontally).widthIn(max = maxPicture * 16f / 9f)
        // Capping the width at maxPicture * 16 / 9 is what bounds the height. With maxPicture at
        // 270.dp the width stops at 480.dp, so a 16:9 picture is at most 270.dp tall.
        Pane(
            holly = client,
            pane = 0,
            outputStream = null,
            session = session,
            modifier = surfaceModifier.fillMaxWidth(),
            videoSurface = surface,
            avoidTopRight = app.settingsOpen,
        )

        // The crossfader, with the mix row beneath it.
        Crossfader(app, modifier = Modifier.fillMaxWidth().height(CROSSFADER_ROW))
        MixRow(app, Modifier.fillMaxWidth())
    }
}

@Composable
private fun narrowPagesInspector(app: AppState) {
    Inspector(app)
}

@Composable
private fun narrowPagesClipGrid(app: AppState) {
    ClipGrid(app, Modifier, false)
}

@Composable
private fun narrowPagesSceneList(app: AppState) {
    SceneList(app, Modifier.fillMaxWidth().fillMaxHeight())
}

@Composable
private fun narrowPagesBusPanel(app: AppState) {
    BusPanel(app, Modifier, true)
}

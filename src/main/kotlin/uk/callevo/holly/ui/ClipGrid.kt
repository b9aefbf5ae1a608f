package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.fireKeyLabel
import uk.callevo.holly.net.Clip

// the clip library as a dense browsable tile grid - a still thumbnail, the name, its key,
// its per channel playing badges. a click fires the clip.

private val TileShape = RoundedCornerShape(4.dp)

private val TILE_WIDTH = 112.dp

private val TILE_GAP = 6.dp

// the label column's width, and the most a tile grows to once it's gridded to the panel.
private val LABELS_W = 170.dp

private val TILE_MAX = 200.dp

// the library tiled as a grid - each tile fires its clip. without the link's clipLibrary
// capability the panel draws nothing. labelsBeside puts the collection labels in a column
// left of the tiles; otherwise a header row carries the CLIPS label, the channel chips, the
// collection chips and the refresh chip.
@Composable
fun ClipGrid(
  app: AppState,
  modifier: Modifier = Modifier,
  scrollTiles: Boolean = false,
  columns: Int? = null,
  labelsBeside: Boolean = false,
) {
  val link by app.client.link.collectAsState()
  if (!link.can("clipLibrary")) return
  val library by app.client.clips.collectAsState()
  val sources by app.client.sources.collectAsState()
  val collections = clipLabels(library.clips)
  // a null collection shows every clip.
  val shown = library.clips.filter { app.clipCollection == null || it.collection == app.clipCollection }
  // the tile area: tiles are TILE_WIDTH wide unless a column count is given, in which case
  // they stretch to fill their share of the width.
  val tiles: @Composable (Modifier) -> Unit = { m ->
    BoxWithConstraints(m) {
      // tile width from the column count, e.g. maxWidth 600dp and columns 2: ceil(606 / 206) = 3
      // across, so (600 - 12) / 3 - 1 = 195dp. across is never below 1, so there is no divide by
      // zero. the 1dp trim leaves slack so pixel rounding can't push the last tile onto the next
      // row.
      val tile = if (columns != null) {
        // grow the column count past the given one until no tile exceeds TILE_MAX.
        val across = maxOf(columns, ceil((maxWidth + TILE_GAP) / (TILE_MAX + TILE_GAP)).toInt())
        (maxWidth - TILE_GAP * (across - 1)) / across - 1.dp
      } else TILE_WIDTH
      FlowRow(
        (if (scrollTiles) Modifier.verticalScroll(rememberScrollState()) else Modifier).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TILE_GAP),
        verticalArrangement = Arrangement.spacedBy(TILE_GAP),
      ) {
        // playingOn holds every channel whose loaded source is this clip's path, so one clip can
        // be lit on several channels at once.
        shown.forEachIndexed { i, clip ->
          val playingOn = sources.indices.filter { sources[it].loaded && sources[it].path == clip.path }
          // the key label follows the clip's position in the shown list.
          ClipTile(app, clip, playingOn, fireKeyLabel(i), library.details[clip.path]?.duration, tile) {
            app.fire(clip)
          }
        }
      }
    }
  }
  // only a finished listing with no clips counts as empty, so the message waits for the engine's
  // answer. it checks the whole library, not the shown subset, so a selected collection never
  // reads as empty.
  val empty = library.listed && library.clips.isEmpty()
  if (labelsBeside) {
    if (empty) { BasicText("no clips in this engine's media root", modifier, style = Type.label); return }
    // the label column scrolls on its own, so a long collection list never pushes the tiles
    // taller.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      Column(Modifier.width(LABELS_W).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // counts come from the whole library, so they don't change with the selection.
        LabelRow("All", library.clips.size, lit = app.clipCollection == null) { app.clipCollection = null }
        collections.forEach { c ->
          LabelRow(c.ifEmpty { "/" }, library.clips.count { it.collection == c }, app.clipCollection == c) { app.clipCollection = c }
        }
      }
      Box(Modifier.width(1.dp).fillMaxHeight().background(Palette.line))
      // scrolling tiles fill the row's height, so their scroll gets a bounded viewport.
      tiles((if (scrollTiles) Modifier.fillMaxHeight() else Modifier).weight(1f))
    }
  } else {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        BasicText("CLIPS", style = Type.label)
        ClipChannelChips(app)
        // a single collection gives nothing to choose, so its chips are left out.
        if (collections.size > 1) {
          Chip("all ${library.clips.size}", app.clipCollection == null, Modifier, false, true) { app.clipCollection = null }
          collections.forEach { c ->
            Chip("${c.ifEmpty { "/" }} ${library.clips.count { it.collection == c }}", app.clipCollection == c, Modifier, false, true) {
              app.clipCollection = c
            }
          }
        }
        // pushes the refresh chip to the row's far end.
        Spacer(Modifier.weight(1f))
        ClipRefreshChip(app)
      }
      if (empty) BasicText("no clips in this engine's media root", style = Type.label)
      // scrolling tiles take the column height left under the header.
      tiles((if (scrollTiles) Modifier.weight(1f) else Modifier).fillMaxWidth())
    }
  }
}

// a duration as m:ss, so 75.4 seconds reads 1:15.
fun clock(seconds: Double): String {
  val s = seconds.toInt()
  return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}

// the library's folder labels - the clip descriptor's collection field, ordered "/" (root
// clips) first, the named folders after.
fun clipLabels(clips: List<Clip>): List<String> =
  clips.map { it.collection }.distinct().sortedWith(compareBy({ it.isNotEmpty() }, { it.lowercase() }))

// the crossfader channel chips - which channel a tile click fires.
@Composable
fun ClipChannelChips(app: AppState) {
  val rack by app.client.rack.collectAsState()
  // channel 0 reads A, 1 reads B, and so on.
  repeat(rack.channels) { ch ->
    Chip(('A' + ch).toString(), app.clipChannel == ch, Modifier, false, true) { app.clipChannel = ch }
  }
}

// asks the engine for the clip library again.
@Composable
fun ClipRefreshChip(app: AppState) =
  Chip("↻", false, Modifier, false, true) { app.client.requestClips() }

// one collection in the label column - its name and clip count, lit while selected.
@Composable
private fun LabelRow(name: String, count: Int, lit: Boolean, onClick: () -> Unit) {
  val tint = panelTint()
  Row(
    Modifier.fillMaxWidth().height(24.dp).clip(TileShape)
      .background(if (lit) tint.copy(alpha = 0.18f) else Palette.surface0.copy(alpha = 0.6f))
      .border(1.dp, if (lit) tint else Palette.line, TileShape)
      .clickable(onClick = onClick)
      .padding(horizontal = 7.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    BasicText(
      name, Modifier.weight(1f),
      style = Type.readout.copy(color = if (lit) Palette.ink else Palette.dim),
      maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
    BasicText(count.toString(), style = Type.readout.copy(color = Palette.faint), maxLines = 1)
  }
}

@Composable
private fun ClipTile(app: AppState, clip: Clip, playingOn: List<Int>, key: String?, duration: Double?, width: Dp, onFire: () -> Unit) {
  // keyed on the path, so the thumb and the clip info are fetched once per clip.
  LaunchedEffect(clip.path) {
    app.client.requestThumb(clip.path)
    app.client.requestClipInfo(clip.path)
  }
  val lit = playingOn.isNotEmpty()
  Column(
    Modifier.width(width).clip(TileShape).background(Palette.surface0)
      .border(1.dp, if (lit) panelTint() else Palette.line, TileShape)
      .clickable(onClick = onFire),
  ) {
    Box {
      Canvas(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        drawRect(Palette.surface1)
        // until the thumb arrives only the surface1 fill shows. the thumb is stretched to the 16:9
        // box whatever its own shape.
        app.client.thumbs.image(clip.path)?.let { bitmap ->
          drawImage(
            bitmap,
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            filterQuality = FilterQuality.Low,
          )
        }
      }
      // the keyboard trigger's key
      key?.let { Badge(it, Modifier.align(Alignment.TopStart), lit = false) }
      // one letter per playing channel, e.g. channels [0, 2] read "AC".
      if (lit) Badge(playingOn.joinToString("") { ('A' + it).toString() }, Modifier.align(Alignment.TopEnd), lit = true)
    }
    Column(Modifier.padding(horizontal = 4.dp, vertical = 3.dp)) {
      BasicText(
        clip.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
        style = Type.label.copy(color = if (lit) Palette.ink else Palette.dim),
      )
      // the clip's length
      BasicText(duration?.takeIf { it > 0 }?.let { clock(it) } ?: " ", style = Type.label.copy(color = Palette.faint))
    }
  }
}

// a small tag laid over a tile's thumbnail.
@Composable
private fun Badge(text: String, modifier: Modifier, lit: Boolean) =
  BasicText(
    text, modifier.padding(3.dp).clip(RoundedCornerShape(3.dp))
      .background(if (lit) panelTint() else Palette.surface0.copy(alpha = 0.75f))
      .padding(horizontal = 4.dp, vertical = 1.dp),
    style = Type.label.copy(color = if (lit) Palette.surface0 else Palette.ink),
  )

// Stands in for the holly-engine host (not part of this project): its libraries read from real
// files (clips under the media root, LUTs and saved looks and scenes under the presets folder), and
// the solid-colour JPEGs it sends as thumbnails and mirror frames.
package stubs.engine

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** What could be read of a media file: its kind, size in pixels and length in seconds (0 = unknown). */
class Probe(val kind: String, val width: Int = 0, val height: Int = 0, val duration: Double = 0.0)

private val VIDEO = setOf("mp4", "mov", "m4v", "webm", "mkv", "avi", "mpg", "mpeg")
private val IMAGE = setOf("jpg", "jpeg", "png", "gif", "bmp")
private val MP4 = setOf("mp4", "mov", "m4v")
private val pretty = Json { prettyPrint = true }

class Library(media: File?, val presets: File?) {
    private val root = media?.takeIf { it.isDirectory }?.canonicalFile

    // The clips as last listed: read again on each clip list, kept for matching clips to samples.
    private var listed: List<Pair<String, Long>>? = null

    private fun walk(): List<Pair<String, Long>> =
        (root?.walkTopDown()?.onEnter { it == root || !it.name.startsWith(".") }
            ?.filter { it.isFile && !it.name.startsWith(".") && it.extension.lowercase() in VIDEO + IMAGE }
            ?.map { it.relativeTo(root).invariantSeparatorsPath to it.length() }
            ?.sortedBy { it.first }?.toList() ?: emptyList()).also { listed = it }

    /** The clips' paths from the root, as last listed. */
    fun clipPaths(): List<String> = (listed ?: walk()).map { it.first }

    /** Every media file under the root, by its path from the root ("collection/clip.mp4"). */
    fun clipList() = event("clipList") {
        putJsonArray("clips") {
            walk().forEach { (path, bytes) -> add(buildJsonObject { put("id", path); put("path", path); put("bytes", bytes) }) }
        }
    }

    /** The media file a client path names, only when it lies under the root. */
    fun mediaFile(path: String): File? {
        val r = root ?: return null
        val f = File(r, path).canonicalFile
        return f.takeIf { it.isFile && it.path.startsWith(r.path + File.separator) && it.extension.lowercase() in VIDEO + IMAGE }
    }

    fun clipInfo(path: String) = event("clipInfo") {
        put("path", path)
        val p = mediaFile(path)?.let(::probe) ?: return@event
        if (p.width > 0) { put("width", p.width); put("height", p.height) }
        if (p.duration > 0) put("duration", p.duration)
    }

    /** A thumbnail in the clip's own colour (from its path), or noThumb for a path that is no clip. */
    fun clipThumb(path: String): JsonObject =
        if (mediaFile(path) == null) event("error") { put("what", "noThumb"); put("detail", path) }
        else event("clipThumb") { put("path", path); put("jpeg", Base64.getEncoder().encodeToString(jpeg(colourOf(path), 160, 90))) }

    fun lutList() = event("lutList") {
        val dir = presets?.let { File(it, "luts") }
        put("dir", dir?.absolutePath ?: "")
        putJsonArray("luts") {
            dir?.listFiles { f -> f.isFile && f.extension.lowercase() == "cube" }?.map { it.name }?.sorted()?.forEach { add(it) }
        }
    }

    fun probe(f: File): Probe {
        val ext = f.extension.lowercase()
        if (ext in IMAGE) return runCatching {
            ImageIO.createImageInputStream(f).use { input ->
                val reader = ImageIO.getImageReaders(input).next()
                try { reader.input = input; Probe("image", reader.getWidth(0), reader.getHeight(0)) } finally { reader.dispose() }
            }
        }.getOrDefault(Probe("image"))
        if (ext in MP4) return runCatching { probeMp4(f) }.getOrDefault(Probe("video"))
        return Probe("video")
    }

    /** Reads an MP4/QuickTime file's boxes: the movie header's length, the first visual track's size. */
    private fun probeMp4(f: File): Probe = RandomAccessFile(f, "r").use { raf ->
        var width = 0; var height = 0; var duration = 0.0
        fun walk(start: Long, end: Long) {
            var pos = start
            while (pos + 8 <= end) {
                raf.seek(pos)
                var size = raf.readInt().toLong() and 0xFFFFFFFFL
                val type = ByteArray(4).also { raf.readFully(it) }.decodeToString()
                var header = 8L
                if (size == 1L) { size = raf.readLong(); header = 16 } else if (size == 0L) size = end - pos
                if (size < header) return
                when (type) {
                    "moov", "trak" -> walk(pos + header, pos + size)
                    "mvhd" -> {
                        val v = raf.read()
                        raf.skipBytes(3 + if (v == 1) 16 else 8)
                        val scale = raf.readInt()
                        val d = if (v == 1) raf.readLong() else raf.readInt().toLong() and 0xFFFFFFFFL
                        if (scale > 0) duration = d.toDouble() / scale
                    }
                    "tkhd" -> {
                        val v = raf.read()
                        raf.skipBytes(3 + (if (v == 1) 32 else 20) + 52)
                        val w = raf.readInt() ushr 16; val h = raf.readInt() ushr 16
                        if (width == 0 && w > 0) { width = w; height = h }
                    }
                }
                pos += size
            }
        }
        walk(0, raf.length())
        Probe("video", width, height, duration)
    }

    // ── saved scenes (top level of the presets folder) and looks (its chains/ folder) ─────────

    /** The saved files of a folder as {id, name}, by name. */
    fun entries(dir: File?): JsonArray = buildJsonArray {
        dir?.listFiles { f -> f.isFile && f.extension == "json" }
            ?.map { f -> f.nameWithoutExtension to (runCatching { read(dir, f.nameWithoutExtension)?.str("name") }.getOrNull() ?: f.nameWithoutExtension) }
            ?.sortedBy { it.second.lowercase() }
            ?.forEach { (id, name) -> add(buildJsonObject { put("id", id); put("name", name) }) }
    }

    /** Writes [doc] as DIR/<slug of name>.json and returns the id, or null when it can't. */
    fun write(dir: File, name: String, doc: JsonObject): String? = runCatching {
        val id = slugOf(name)
        dir.mkdirs()
        File(dir, "$id.json").writeText(pretty.encodeToString(JsonObject.serializer(), doc) + "\n")
        id
    }.getOrNull()

    fun read(dir: File, id: String): JsonObject? =
        file(dir, id)?.takeIf { it.isFile }?.let { runCatching { Json.parseToJsonElement(it.readText()) as? JsonObject }.getOrNull() }

    fun delete(dir: File, id: String): Boolean = file(dir, id)?.takeIf { it.isFile }?.delete() ?: false

    private fun file(dir: File, id: String) = id.takeIf { it.matches(Regex("[A-Za-z0-9][A-Za-z0-9._-]*")) }?.let { File(dir, "$it.json") }
}

// ── images ─────────────────────────────────────────────────────────────────────────────────────

/** A clip's colour, from its path. */
fun colourOf(path: String): Int = Color.HSBtoRGB((path.hashCode() ushr 8 and 0xFFFF) / 65536f, 0.55f, 0.85f) and 0xFFFFFF

/** A [w]×[h] JPEG of one colour. */
fun jpeg(rgb: Int, w: Int, h: Int): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color(rgb); fillRect(0, 0, w, h); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
}

/** A mirror frame: the 16-byte little-endian header ("HLYM", version 2, size, JPEG, stream,
 *  counter), then the JPEG. */
fun mirrorFrame(stream: Int, counter: Long, w: Int, h: Int, jpeg: ByteArray): ByteArray =
    ByteBuffer.allocate(16 + jpeg.size).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0x4D594C48).putShort(2).putShort(w.toShort()).putShort(h.toShort())
        .put(1).put(stream.toByte()).putInt(counter.toInt()).put(jpeg).array()

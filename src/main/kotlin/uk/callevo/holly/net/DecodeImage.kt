package uk.callevo.holly.net

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * Decodes an encoded image starting at [offset]; null if it cannot be decoded.
 */
internal fun decodeImage(bytes: ByteArray, offset: Int): ImageBitmap? =
    runCatching {
        // Offset zero decodes the array as it is; any other offset copies out the tail first.
        Image.makeFromEncoded(
            if (offset == 0) bytes else bytes.copyOfRange(offset, bytes.size)
        ).toComposeImageBitmap()
    }.getOrNull()

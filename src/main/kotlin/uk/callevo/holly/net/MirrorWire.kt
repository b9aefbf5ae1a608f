/*
 * Reads the fixed 16-byte little-endian mirror frame header, rejecting frames whose magic or
 * version differ, and maps channels to stream numbers.
 */
package uk.callevo.holly.net

const val MIRROR_HEADER_BYTES = 16
const val MIRROR_WIRE_VERSION = 2
const val MIRROR_MASTER_STREAM = 0
const val MIRROR_FORMAT_JPEG = 1
private const val MIRROR_MAGIC = 1297697864L

/**
 * Stream 0 is the master, so channel 0 becomes stream 1.
 */
fun mirrorStreamForChannel(channel: Int) = channel + 1

/** Parses the little-endian frame header; null unless the magic and version match and a payload follows. */
fun parseMirrorHeader(bytes: ByteArray): MirrorFrameHeader? {
    // A frame of exactly 16 bytes has no payload and yields null.
    if (bytes.size <= MIRROR_HEADER_BYTES) return null
    if (u32(bytes, 0) != MIRROR_MAGIC) return null
    val version = u16(bytes, 4)
    if (version != MIRROR_WIRE_VERSION) return null
    return MirrorFrameHeader(
        version,
        u16(bytes, 6),
        u16(bytes, 8),
        bytes[10].toInt() and 0xFF,
        bytes[11].toInt() and 0xFF,
        u32(bytes, 12),
    )
}

private fun u16(b: ByteArray, at: Int): Int =
    (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

/**
 * Returned as Long so counters at or above 2^31 stay positive.
 */
private fun u32(b: ByteArray, at: Int): Long =
    u16(b, at).toLong() or (u16(b, at + 2).toLong() shl 16)

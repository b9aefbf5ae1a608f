/*
 * Builds mirror frame headers by hand and checks that parseMirrorHeader reads back version, size,
 * format, stream and counter. It also checks that a wrong magic number, a wrong version or a frame
 * with no payload is refused with null.
 */
package uk.callevo.holly.net

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class MirrorWireTest {
    private fun frame(magic: Long = 0x4D594C48, version: Int = 2, payload: Int = 3): ByteArray {
        val b = ByteArray(MIRROR_HEADER_BYTES + payload)
        // u16 writes the low byte first, and u32 is two u16 halves with the low half first, so the
        // header is little-endian throughout.
        fun u16(at: Int, v: Int) { b[at] = v.toByte(); b[at + 1] = (v shr 8).toByte() }
        fun u32(at: Int, v: Long) { u16(at, (v and 0xFFFF).toInt()); u16(at + 2, (v shr 16).toInt()) }
        // The layout is: magic at byte 0, version at 4, width at 6, height at 8, format at byte
        // 10, stream at byte 11 and counter at 12.
        u32(0, magic); u16(4, version); u16(6, 640); u16(8, 360)
        b[10] = MIRROR_FORMAT_JPEG.toByte(); b[11] = mirrorStreamForChannel(1).toByte()
        // A counter near the top of 32 bits checks that it is read unsigned into a Long.
        u32(12, 0xFFFF_FFF0L)
        return b
    }

    @Test
    fun goodHeaderParses() {
        val h = assertNotNull(parseMirrorHeader(frame()))
        // mirrorStreamForChannel(1) is read back as stream 2.
        assertEquals(listOf(2, 640, 360, MIRROR_FORMAT_JPEG, 2), listOf(h.version, h.width, h.height, h.format, h.stream))
        assertEquals(0xFFFF_FFF0L, h.counter)
    }

    @Test
    fun wrongMagicVersionOrShortFrameIsRefused() {
        assertNull(parseMirrorHeader(frame(magic = 0x12345678)))
        assertNull(parseMirrorHeader(frame(version = 1)))
        assertNull(parseMirrorHeader(frame(payload = 0)))
    }
}

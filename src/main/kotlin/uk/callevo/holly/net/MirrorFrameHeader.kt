package uk.callevo.holly.net

/**
 * The 16-byte header of a mirror preview frame. [stream] says which output produced the frame:
 * [MIRROR_MASTER_STREAM] for the master, otherwise [mirrorStreamForChannel]. [counter] is an
 * unsigned 32-bit producer frame counter used to count missed frames.
 */
class MirrorFrameHeader(
    val version: Int,
    val width: Int,
    val height: Int,
    val format: Int,
    val stream: Int,
    val counter: Long,
)

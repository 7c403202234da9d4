package com.htc.glassesca.data

import java.nio.ByteBuffer

/**
 * One encoded media frame as the glasses send it, big-endian: offset (4), size (4),
 * presentationTimeUs (8), flags (4), then the frame data. Input shorter than the 20-byte header
 * throws.
 */
class MediaFrame(bytes: ByteArray) {
    private val header = ByteBuffer.wrap(bytes)

    val offset: Int = header.int
    val size: Int = header.int
    var presentationTimeUs: Long = header.long
    val flags: Int = header.int
    val data: ByteArray = bytes.copyOfRange(header.position(), bytes.size)
}

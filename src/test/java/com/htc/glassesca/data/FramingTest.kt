/*
 * Checks the byte-level rules under the transport: DataBufferDecoder's JSON and file frames,
 * BleWriteHandler's MTU packing, both StreamingDataDecoders' packet parsing, StreamingManager's
 * decryption of 4124-byte chunks, and ECDH with AES-GCM. Each test feeds input split at chosen
 * offsets, joined in one buffer, or corrupted, and then checks what the callbacks recorded. The
 * StreamingManager test swaps AuthManager's static crypto for a known key and puts the old value
 * back in finally.
 */
package com.htc.glassesca.data

import com.htc.glassesca.COMPANION_SANDBOX
import com.htc.glassesca.connection.StreamingManager
import com.htc.glassesca.connection.ble.BleWriteHandler
import com.htc.glassesca.util.StreamingDataDecoder
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.crypto.AesGcmCrypto
import com.htc.viveglass.sdk.crypto.ECDHUtil
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The framing, chunking and crypto rules the GATT and SPP transport rests on, on split, joined and corrupt input. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [COMPANION_SANDBOX])
class FramingTest {
    /** DataBufferDecoder's output: "json:<text>", "file:<name>:<0 done, -1 failed>"; file data joined in [file]. */
    private class Recorder : DataBufferDecoder.DecoderCallback {
        /**
         * Each JSON frame and each file end is recorded, in arrival order.
         */
        val out = mutableListOf<String>()
        val file = ByteArrayOutputStream()
        override fun onReceiveJsonData(jsonData: ByteArray) { out.add("json:" + String(jsonData)) }
        override fun onReceiveFile(filename: String, data: ByteArray, offset: Int, length: Int, progress: Float) {
            // A length above zero is file data and is appended. Otherwise the call marks the
            // file's end, and that length is recorded.
            if (length > 0) file.write(data, offset, length) else out.add("file:$filename:$length")
        }
    }

    /**
     * Feeds each piece as a separate buffer, like separate reads from the link.
     */
    private fun DataBufferDecoder.feed(vararg pieces: ByteArray) = pieces.forEach { addBuffer(it, it.size) }

    /**
     * Splits at the given offsets. For example, cut(2, 6) on a 10-byte array gives the ranges
     * 0..2, 2..6 and 6..10.
     */
    private fun ByteArray.cut(vararg at: Int) = (listOf(0) + at.toList() + size).zipWithNext { a, b -> copyOfRange(a, b) }.toTypedArray()

    @Test
    fun jsonFrames_split_joined_andTrailerMismatchDropped() {
        val rec = Recorder()
        val decoder = DataBufferDecoder(null, rec)
        val a = DataBufferUtils.GetWrappedBuffersFromBuffer("""{"a":1}""".toByteArray())
        val b = DataBufferUtils.GetWrappedBuffersFromBuffer("""{"b":2}""".toByteArray())

        decoder.feed(*a.cut(2, 6, 11)) // inside the tag, the length and the payload
        assertEquals(listOf("json:{\"a\":1}"), rec.out)
        // Both frames in one buffer must decode as two.
        decoder.feed(a + b)
        assertEquals(listOf("json:{\"a\":1}", "json:{\"a\":1}", "json:{\"b\":2}"), rec.out)

        rec.out.clear()
        // Bumping the last byte breaks that frame's trailer, so that frame is dropped and b still
        // decodes.
        decoder.feed(a.copyOf().also { it[it.size - 1]++ }, b)
        assertEquals(listOf("json:{\"b\":2}"), rec.out)
    }

    @Test
    fun fileFrame_inPiecesThenFinish_andCutShortReportsFailure() {
        val rec = Recorder()
        val decoder = DataBufferDecoder(null, rec)
        val data = ByteArray(1000) { (it * 31).toByte() }
        val tag = DataBufferUtils.GetTagBytesToSendFile()
        // A file frame is the header from the tag, name and size, then the data, then the same tag
        // as the trailer.
        val frame = DataBufferUtils.GetHeaderToSendFile(tag, "p.png", data.size.toLong()) + data + tag
        decoder.feed(*frame.cut(3, 10, 25, 500, 1010))
        assertEquals(listOf("file:p.png:0"), rec.out)
        assertArrayEquals(data, rec.file.toByteArray())

        // A file cut short: what follows is taken as its data until the trailer fails to match;
        // the file fails, the buffer is dropped and the next frame decodes.
        rec.out.clear()
        decoder.feed(frame.copyOf(500), ByteArray(600), DataBufferUtils.GetWrappedBuffersFromBuffer("{}".toByteArray()))
        assertEquals(listOf("file:p.png:-1", "json:{}"), rec.out)
    }

    @Test
    fun bleWriteHandler_packsQueuedArraysIntoMtuChunks_oneInFlight() {
        val handler = BleWriteHandler(20)
        handler.setMTU(30) // chunks of mtu - 5
        // 10 + 12 + 40 = 62 bytes at 25 per chunk. The first chunk takes 10, then 12, then 3 bytes
        // of the third array. The second takes 25 more, and the last takes the remaining 12, so
        // chunks span array boundaries.
        val arrays = listOf(ByteArray(10) { 1 }, ByteArray(12) { 2 }, ByteArray(40) { (3 + it).toByte() })
        arrays.forEach { handler.offerBytes(it) }
        val chunks = mutableListOf<ByteArray>()
        while (true) {
            val chunk = handler.pollBuffer() ?: break
            assertNull(handler.pollBuffer()) // until the write finishes
            chunks.add(chunk)
            // Ends the write in flight, which lets the next poll return a chunk.
            handler.onWriteFinish()
        }
        assertEquals(listOf(25, 25, 12), chunks.map { it.size })
        assertArrayEquals(arrays.reduce(ByteArray::plus), chunks.reduce(ByteArray::plus))
    }

    /**
     * A 20-byte frame header: int 0, int size, long timestamp, int 0, then the data. size defaults
     * to the data length but can be made to disagree.
     */
    private fun frame(data: ByteArray, ptsUs: Long, size: Int = data.size) =
        ByteBuffer.allocate(20 + data.size).putInt(0).putInt(size).putLong(ptsUs).putInt(0).put(data).array()

    /**
     * An 8-byte packet header: int 0 and the frame's length, then the frame.
     */
    private fun packet(frame: ByteArray) = ByteBuffer.allocate(8).putInt(0).putInt(frame.size).array() + frame

    @Test
    fun streamingDataDecoder_split_joined_badHeaderResync_invalidFrame() {
        val out = mutableListOf<Long>()
        val decoder = StreamingDataDecoder(MediaType.VIDEO) { out.add(it.presentationTimeUs) }
        // The timestamp also fills the data, so each packet is easy to tell apart.
        fun p(pts: Long) = packet(frame(ByteArray(50) { pts.toByte() }, pts))

        // Cuts at 3 and 7 fall inside the 8-byte packet header, and 30 falls just past the 28
        // bytes of headers, in the data.
        p(1).cut(3, 7, 30).forEach { decoder.addData(it) }
        assertEquals(listOf(1L), out)
        decoder.addData(p(2) + p(3))
        assertEquals(listOf(1L, 2L, 3L), out)

        decoder.addData(byteArrayOf(0, 0, 7, 0) + p(4)) // out of sync: the buffer is dropped
        decoder.addData(packet(frame(ByteArray(50), 5, size = 49))) // size disagrees with the data
        decoder.addData(p(6))
        // Packets 4 and 5 are lost, and the decoder resyncs in time for 6.
        assertEquals(listOf(1L, 2L, 3L, 6L), out)

        decoder.addData(packet(ByteArray(0))) // an empty payload is an invalid frame, not a stall
        decoder.addData(p(7))
        assertEquals(listOf(1L, 2L, 3L, 6L, 7L), out)
    }

    @Test
    fun sdkStreamingDataDecoder_emitsAPacketEndingTheChunk_andGetsPastAnEmptyOne() {
        val out = mutableListOf<Long>()
        // The sdk's decoder gets the same packet format, and the same rule holds for an empty
        // packet.
        val decoder = com.htc.viveglass.sdk.ca.util.StreamingDataDecoder(MediaType.VIDEO,
            object : com.htc.viveglass.sdk.ca.util.StreamingDataDecoder.Callback {
                override fun onFrame(frame: MediaFrame) { out.add(frame.presentationTimeUs) }
            })
        decoder.addData(packet(frame(ByteArray(50), 1)))
        assertEquals(listOf(1L), out)
        decoder.addData(packet(ByteArray(0)))
        decoder.addData(packet(frame(ByteArray(50), 2)))
        assertEquals(listOf(1L, 2L), out)
    }

    @Test
    fun streamingManager_joinsReadsInto4124ByteChunks_dropsACorruptOne() {
        // A fixed key, so the test can build chunks that StreamingManager decrypts.
        val crypto = AesGcmCrypto(ByteArray(32) { 9 })
        // One 4096-byte block holds exactly one packet, so every chunk is one frame.
        fun chunk(n: Int) = crypto.encrypt(packet(frame(ByteArray(4096 - 28) { n.toByte() }, 0)))
        val (c1, c2, c3, c4) = (1..4).map(::chunk)
        // Encryption adds 28 bytes, so the 4096-byte packet becomes a 4124-byte chunk.
        assertEquals(4124, c1.size)
        val frames = LinkedBlockingQueue<Byte>()
        val previous = AuthManager.aesGcmCrypto
        ReflectionHelpers.setStaticField(AuthManager::class.java, "aesGcmCrypto", crypto)
        try {
            StreamingManager.startAudioStreaming { buffer, _ -> frames.add(buffer.get(0)) }
            // The first 1000 bytes alone are not a full chunk, so no frame comes out yet.
            StreamingManager.onReadAudio(c1.copyOf(1000), 1000)
            val tampered = c2.copyOf().also { it[100]++ }
            (c1.copyOfRange(1000, c1.size) + tampered).let { StreamingManager.onReadAudio(it, it.size) }
            (c3 + c4).let { StreamingManager.onReadAudio(it, it.size) }
            // poll waits up to 5 s for each frame, since the callback is not bound to the test
            // thread.
            assertEquals(listOf<Byte>(1, 3, 4), List(3) { frames.poll(5, SECONDS) })
        } finally {
            StreamingManager.stopAudioStreaming()
            ReflectionHelpers.setStaticField(AuthManager::class.java, "aesGcmCrypto", previous)
        }
    }

    @Test
    fun ecdhAgreesOnBothSides_aesGcmRejectsATamperedChunk() {
        val phone = ECDHUtil.generateKeyPair()
        val host = ECDHUtil.generateKeyPair()
        val phoneSecret = ECDHUtil.generateSharedSecret(phone.privateKeyBytes, host.publicKeyBytes)
        // Each side combines its own private key with the other side's public key, and both must
        // arrive at the same secret.
        assertArrayEquals(phoneSecret, ECDHUtil.generateSharedSecret(host.privateKeyBytes, phone.publicKeyBytes))

        val block = ByteArray(4096) { it.toByte() }
        // Encrypted with the host side's secret and decrypted with the phone's, so the two secrets
        // must work as one key.
        val chunk = AesGcmCrypto(ECDHUtil.generateSharedSecret(host.privateKeyBytes, phone.publicKeyBytes)).encrypt(block)
        val phoneCrypto = AesGcmCrypto(phoneSecret)
        assertArrayEquals(block, phoneCrypto.decrypt(chunk))
        // One changed byte in the chunk must fail authentication, not give wrong data.
        assertThrows(AEADBadTagException::class.java) { phoneCrypto.decrypt(chunk.copyOf().also { it[2000]++ }) }
    }
}

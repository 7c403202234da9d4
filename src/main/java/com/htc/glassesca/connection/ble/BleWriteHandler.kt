/*
 * Splits queued byte arrays into chunks of write size and packs the tail of one array together
 * with the arrays that follow it. It keeps the array currently being sent along with a read index
 * and length, so one poll can return part of an array and a later poll resumes from that offset.
 * The isWriting flag lets only one chunk out until onWriteFinish is called, and clear resets all
 * of this state.
 */
package com.htc.glassesca.connection.ble

import com.htc.viveglass.sdk.Log
import java.util.ArrayDeque
import java.util.Queue

class BleWriteHandler(val mtuSize: Int) {
    companion object {
        private const val LOG_TAG = "BleWriteHandler"
    }

    private var isWriting = false
    private var writeBufferIndex = 0
    private var writeBufferLen = 0
    /**
     * The number of bytes per chunk: 20 until setMTU is called, then mtu minus 5.
     */
    private var maxBufferSize = 20
    private val writeBytes: Queue<ByteArray?> = ArrayDeque()
    private var writeBuffer = ByteArray(mtuSize)
    private var isCheckConnection = false

    /**
     * java.util.ArrayDeque rejects null, so bytes must be non-null. Arrays are kept by reference
     * until copied into a chunk, so callers should not change them after offering.
     */
    @Synchronized
    fun offerBytes(bytes: ByteArray?) {
        Log.d(LOG_TAG, "offerBytes: ${bytes?.size}")
        writeBytes.offer(bytes)
    }

    @Synchronized
    fun pollBuffer(): ByteArray? {
        var bytes: ByteArray? = null

        if (!isWriting) {
            val remain = writeBufferLen - writeBufferIndex
            // For example, with a chunk size of 20, a 30-byte array first yields 20 bytes. The
            // next poll sees remain 10, copies those 10 and tops the chunk up to 20 from the
            // following queued arrays.
            if (remain < maxBufferSize) {
                var len = remain

                val buffers = ArrayDeque<ByteArray>()
                val writeBufferTemp = ByteArray(remain)

                if (remain > 0) {
                    buffers.offer(writeBufferTemp)
                    System.arraycopy(writeBuffer, writeBufferIndex, writeBufferTemp, 0, remain)
                    writeBufferIndex += remain
                }

                var pollBytes: ByteArray? = writeBytes.poll()
                Log.d(LOG_TAG, "pollBuffer: polled ${pollBytes?.size}")

                while (pollBytes != null) {
                    buffers.offer(pollBytes)

                    // A queued array larger than the room left counts only the part that fits. Its
                    // rest stays in writeBuffer for the next poll.
                    var bytesLen = pollBytes.size
                    // doesn't consume all polledBuffer
                    if (bytesLen > maxBufferSize - len) {
                        bytesLen = maxBufferSize - len
                    }

                    len += bytesLen

                    if (len >= maxBufferSize) {
                        break
                    }

                    pollBytes = writeBytes.poll()
                }

                if (buffers.isNotEmpty()) {
                    bytes = ByteArray(len)

                    var buffer = buffers.poll()
                    var i = 0

                    // Each copied buffer becomes writeBuffer, with the index set to the bytes
                    // taken from it. After the loop, these fields describe the last buffer, the
                    // only one that may be partly sent.
                    while (buffer != null) {
                        // keep "writeBuffer" as the latest one
                        var bufferLen = buffer.size
                        if (bufferLen > len - i) {
                            bufferLen = len - i
                        }

                        System.arraycopy(buffer, 0, bytes, i, bufferLen)

                        writeBuffer = buffer
                        writeBufferIndex = bufferLen
                        writeBufferLen = buffer.size
                        i += bufferLen

                        buffer = buffers.poll()
                    }

                    isWriting = true
                }
            } else {
                // At least a full chunk remains in the current array, so it is sent alone and the
                // queue is not touched.
                bytes = ByteArray(maxBufferSize)
                System.arraycopy(writeBuffer, writeBufferIndex, bytes, 0, maxBufferSize)
                writeBufferIndex += maxBufferSize
                isWriting = true
            }
        }

        Log.d(LOG_TAG, "pollBuffer: returning ${bytes?.size}")
        return bytes
    }

    @Synchronized
    fun clear() {
        writeBytes.clear()
        writeBufferIndex = 0
        writeBufferLen = 0
        isWriting = false
    }

    @Synchronized
    fun isWriting(): Boolean {
        return isWriting
    }

    @Synchronized
    fun onWriteFinish() {
        isWriting = false
    }

    @Synchronized
    fun setMTU(mtu: Int) {
        Log.d(LOG_TAG, "setMTU $mtu")
        // For example, setMTU(512) gives 507-byte chunks.
        this.maxBufferSize = mtu - 5
    }
}

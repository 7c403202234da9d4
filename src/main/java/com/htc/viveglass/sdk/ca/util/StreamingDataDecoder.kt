/*
 * Rebuilds MediaFrame records from byte chunks that may arrive split at any point. Each record is
 * a 4-byte all-zero header, then a 4-byte big-endian length, then that many payload bytes. addData
 * appends the bytes and checkBuffer walks them, collecting payload pieces in dataList across
 * calls. When a payload is complete, decodeMediaFrame checks it and sends it to the callback, and
 * parsing continues with the next record. Bytes that can't be parsed yet are moved to the front to
 * wait for more data. A nonzero header, a negative length or an invalid frame throws away the
 * whole buffer.
 */
package com.htc.viveglass.sdk.ca.util

import com.htc.glassesca.data.MediaFrame
import com.htc.glassesca.data.MediaType

class StreamingDataDecoder(
    type: MediaType,
    private val callback: Callback,
) {
    private val tag = "${type.value}DataDecoder"
    private var buffer = byteArrayOf()
    private var bufferPosition = 0
    private var header: ByteArray? = null
    private var dataRemaining = -1
    private val dataList = mutableListOf<ByteArray>()

    @Synchronized
    fun addData(data: ByteArray) {
        // Grows the buffer to exactly the size needed. It never shrinks.
        if (buffer.size < bufferPosition + data.size) {
            val tempBuffer = ByteArray(bufferPosition + data.size)
            System.arraycopy(buffer, 0, tempBuffer, 0, bufferPosition)
            buffer = tempBuffer
        }

        System.arraycopy(data, 0, buffer, bufferPosition, data.size)
        bufferPosition += data.size

        // Parsing always starts at 0 because bytes already used were shifted out by removeBuffer.
        checkBuffer(0)
    }

    private fun checkBuffer(position: Int) {
        when {
            // dataRemaining 0: a whole payload, decoded below.
            position == bufferPosition && dataRemaining != 0 -> {
                removeBuffer(position)
            }

            header == null -> {
                header = getBytes(position, position + 4)
                if (header == null) {
                    // NOT enough data, keep the buffered data until next call addData()
                    removeBuffer(position)
                } else if (header!!.all { it == 0.toByte() }) {
                    decodeData(position + 4)
                } else reset()
            }

            header!!.all { it == 0.toByte() } -> {
                decodeData(position)
            }

            else -> reset()
        }
    }

    /**
     * Example: with bufferPosition 10 and position 8, the 2 unread bytes move to the front and
     * bufferPosition becomes 2.
     */
    private fun removeBuffer(position: Int) {
        if (position > 0) {
            bufferPosition -= position
            System.arraycopy(buffer, position, buffer, 0, bufferPosition)
        }
    }

    private fun decodeData(position: Int) {
        when {
            dataRemaining < 0 -> {
                val length = getBytes(position, position + 4)
                // toInt gives -1 unless it gets exactly 4 bytes, and a length that isn't buffered
                // yet (null) becomes 0. Example: the bytes 00 00 01 00 give 256.
                dataRemaining = length?.toInt() ?: 0
                if (dataRemaining < 0) reset()
                // A zero length is an empty payload, which fails below as an invalid frame.
                else if (dataRemaining > 0 || length != null) checkBuffer(position + 4)
                else {
                    // Length not buffered yet
                    dataRemaining = -1
                    removeBuffer(position)
                }
            }

            dataRemaining > 0 -> {
                if (position < bufferPosition) {
                    // Stops at the end of the buffered data. Example: 256 bytes remain but 100 are
                    // buffered, so it takes 100 and 156 remain for later calls.
                    val dataPosition = (position + dataRemaining).let {
                        if (it > bufferPosition) bufferPosition
                        else it
                    }
                    val data = getBytes(position, dataPosition)!!
                    dataList.add(data)

                    dataRemaining -= dataPosition - position
                    checkBuffer(dataPosition)
                }
            }

            else -> {
                // dataRemaining == 0
                if (decodeMediaFrame()) {
                    // reset(false) keeps the buffer, so a next record in the same chunk is parsed
                    // from position.
                    reset(false)
                    checkBuffer(position)
                } else reset()
            }
        }
    }

    /**
     * Joins the pieces and parses them with MediaFrame. Any exception or failed check gives false.
     * Because && stops early, the callback runs only after every check passes, and its result is
     * mapped to true.
     */
    private fun decodeMediaFrame() = try {
        val byteData = dataList.fold(byteArrayOf()) { sum, b -> sum + b }
        val frame = MediaFrame(byteData)

        frame.offset >= 0 && frame.size == frame.data.size
                && frame.presentationTimeUs >= 0 && frame.flags >= 0
                && callback.onFrame(frame).let { true }
    } catch (ex: Exception) {
        false
    }

    /**
     * Clearing the buffer also throws away any bytes not yet parsed.
     */
    fun reset(clearBuffer: Boolean = true) {
        if (clearBuffer) bufferPosition = 0

        header = null
        dataRemaining = -1
        dataList.clear()
    }

    /**
     * The end index is exclusive. Returns null when the range goes past the buffered data.
     */
    private fun getBytes(from: Int, to: Int) =
        if (to <= bufferPosition) buffer.copyOfRange(from, to)
        else null

    private fun ByteArray.toInt(): Int {
        return if (this.size != 4) -1
        else {
            var result = 0
            for (i in 0..3) {
                // Reads big-endian. The mask stops sign extension, and a first byte of 0x80 or
                // more gives a negative length, which decodeData rejects.
                result = result shl 8 or (this[i].toInt() and 0xff)
            }
            result
        }
    }

    interface Callback {
        fun onFrame(frame: MediaFrame)
    }
}

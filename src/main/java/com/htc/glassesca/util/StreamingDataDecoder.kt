/*
 * Reassembles media frames from a byte stream that arrives in chunks of any size. Each message is
 * a 4-byte header that must be all zeros, then a 4-byte big-endian length, then that many payload
 * bytes, which MediaFrame parses. addData appends to a growing buffer, and checkBuffer and
 * decodeData then call each other across the buffered bytes. header, dataRemaining and dataList
 * persist between calls, so one message can span many chunks. A valid frame goes to the callback
 * and parsing continues with the next byte, while a bad header, a negative length or an invalid
 * frame drops all state, including buffered bytes.
 */
package com.htc.glassesca.util

import com.htc.glassesca.data.MediaFrame
import com.htc.glassesca.data.MediaType
import com.htc.viveglass.sdk.Log

class StreamingDataDecoder(type: MediaType, private val callback: Callback) {
    private val tag = "${type.value}DataDecoder"

    fun interface Callback {
        fun onFrame(frame: MediaFrame)
    }

    /**
     * bufferPosition counts the valid bytes at the front of buffer, which may be longer than that.
     */
    private var buffer = byteArrayOf()
    private var bufferPosition = 0

    private var header: ByteArray? = null
    /**
     * A value of -1 means the length is not read yet, a positive value is the number of payload
     * bytes still needed, and 0 means the payload is complete.
     */
    private var dataRemaining = -1
    private val dataList = mutableListOf<ByteArray>()

    @Synchronized
    fun addData(data: ByteArray) {
        // Grows the buffer to exactly the needed size: 6 buffered bytes plus 10 new ones give a
        // 16-byte array.
        if (buffer.size < bufferPosition + data.size) {
            val temp = ByteArray(bufferPosition + data.size)
            System.arraycopy(buffer, 0, temp, 0, bufferPosition)
            buffer = temp
        }
        System.arraycopy(data, 0, buffer, bufferPosition, data.size)
        bufferPosition += data.size

        // Parsing restarts at 0 because bytes already consumed were shifted out by removeBuffer.
        checkBuffer(0)
    }

    private fun checkBuffer(index: Int) {
        var pos = index

        // dataRemaining 0: a whole payload, decoded below.
        if (pos == bufferPosition && dataRemaining != 0) {
            removeBuffer(pos)
            return
        }
        if (header == null) {
            header = getBytes(pos, pos + 4) ?: run {
                // Not enough data
                removeBuffer(pos)
                return
            }
            pos += 4
        }

        // Any non-zero header byte makes the stream invalid.
        val emptyHeader = header!!.all { it == 0.toByte() }
        if (emptyHeader) {
            decodeData(pos)
        } else {
            Log.i(tag, "Failed to decode streaming data: Invalid header")
            reset()
        }
    }

    /**
     * Moves the unconsumed bytes to the front: with 10 buffered bytes and index 8, two bytes move
     * to positions 0 and 1 and bufferPosition becomes 2.
     */
    private fun removeBuffer(index: Int) {
        if (index > 0) {
            bufferPosition -= index
            System.arraycopy(buffer, index, buffer, 0, bufferPosition)
        }
    }

    private fun decodeData(index: Int) {
        if (dataRemaining < 0) {
            val bytes = getBytes(index, index + 4)
            // Fewer than four buffered bytes give null here, so the length is read again after
            // more data arrives.
            dataRemaining = bytes?.toInt() ?: 0
            if (dataRemaining < 0) {
                // Invalid (negative) size
                Log.i(tag, "Failed to decode streaming data: Invalid size")
                reset()
            } else if (dataRemaining > 0 || bytes != null) {
                // Data not empty, or empty data, which fails below as an invalid frame
                checkBuffer(index + 4)
            } else {
                // Size not available yet
                dataRemaining = -1
                removeBuffer(index)
            }
        } else if (dataRemaining > 0) {
            var pos = index

            if (pos < bufferPosition) {
                // Takes only what is buffered: with 100 bytes remaining and 40 available, 40 bytes
                // are copied and dataRemaining drops to 60.
                var endIndex = pos + dataRemaining
                if (endIndex > bufferPosition) {
                    endIndex = bufferPosition
                }
                val bytes = getBytes(pos, endIndex)
                dataList.add(bytes!!)
                dataRemaining -= (endIndex - pos)
                pos = endIndex

                checkBuffer(pos)
            }
        } else {
            // On success, reset(false) keeps the buffered bytes, so a following message in the
            // same chunk is parsed from index.
            if (decodeMediaFrame()) {
                reset(false)
                checkBuffer(index)
            } else {
                reset()
            }
        }
    }

    private fun decodeMediaFrame(): Boolean {
        var result = false
        try {
            // Joins the payload pieces in their arrival order.
            val data = dataList.fold(byteArrayOf()) { acc, bytes -> acc + bytes }

            val mediaFrame = MediaFrame(data)
            // The frame is accepted only if its fields are non-negative and its size equals its
            // data length; an exception from MediaFrame also counts as a failure.
            if (mediaFrame.offset >= 0 &&
                mediaFrame.size == mediaFrame.data.size &&
                mediaFrame.presentationTimeUs >= 0 &&
                mediaFrame.flags >= 0
            ) {
                callback.onFrame(mediaFrame)
                result = true
            } else {
                Log.i(tag, "Failed to decode media frame: Invalid data")
            }
        } catch (e: Exception) {
            Log.i(tag, "Failed to decode media frame: ${e.message}")
        }

        return result
    }

    /**
     * The default call also empties the buffer, while reset(false) only clears the state of the
     * current message.
     */
    fun reset(clearBuffer: Boolean = true) {
        if (clearBuffer) {
            bufferPosition = 0
        }

        header = null
        dataRemaining = -1
        dataList.clear()
    }

    private fun getBytes(from: Int, to: Int): ByteArray? {
        // Returns null when the range runs past the buffered bytes, which the callers treat as
        // waiting for more data.
        return if (to <= bufferPosition) {
            buffer.copyOfRange(from, to)
        } else {
            null
        }
    }

    /**
     * Reads big-endian, so 00 00 01 00 gives 256; a first byte of 0x80 or more gives a negative
     * value, which decodeData rejects.
     */
    private fun ByteArray.toInt(): Int {
        if (size == 4) {
            var value = 0
            for (i in 0..3) {
                val shift = (4 - 1 - i) * 8
                value = value or ((this[i].toInt() and 0xFF) shl shift)
            }
            return value
        } else {
            return -1
        }
    }
}

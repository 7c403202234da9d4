/*
 * Streams a file, or base64-encoded data, over a BaseConnection as one framed transfer: a header
 * built from a tag, the name and the byte size, then the bytes in chunks, then the same tag again
 * as the end marker. The chunk size depends on the connection type, so a BLE link gets small
 * writes and Wi-Fi larger ones. Both send methods lock the same instance monitor, so two transfers
 * through one FileSender cannot interleave their frames on the connection. Failures are logged and
 * reported as a false return.
 */
package com.htc.glassesca.data

import android.content.Context

import com.htc.glassesca.connection.BaseConnection
import com.htc.glassesca.connection.ble.BleConnection
import com.htc.glassesca.connection.wifi.TlsPskConnection
import com.htc.viveglass.sdk.Log

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.Base64

class FileSender(
    private val context: Context,
    private val connection: BaseConnection,
) {
    companion object {
        private const val LOG_TAG = "FileSender"
        private const val BLE_READ_SIZE = 500
        private const val WIFI_READ_SIZE = 8192
        private const val MAX_READ_SIZE = 1048576
    }

    /**
     * Bytes per write: 500 over BLE, 8192 over TLS-PSK Wi-Fi, and 1048576 for any other connection
     * type. It is fixed at construction because connection is a val.
     */
    private val readSize =
        when (connection) {
            is BleConnection -> BLE_READ_SIZE
            is TlsPskConnection -> WIFI_READ_SIZE
            else -> MAX_READ_SIZE
        }

    /**
     * Synchronized with sendFileData, so a second transfer on this instance waits until this one
     * has written its end tag or returned false.
     */
    @Synchronized
    @Throws(IOException::class)
    fun sendFile(
        filePath: String,
        customName: String,
    ): Boolean {
        Log.i(LOG_TAG, "sendFile, filePath: $filePath, customName: $customName")

        val file = File(filePath)
        val fileName = customName.ifEmpty { file.name }

        // File.length() returns 0 for a missing file, so this one check rejects both absent and
        // empty files before anything is written to the connection.
        val fileSize = file.length()
        if (fileSize <= 0) {
            Log.i(LOG_TAG, "sendFile, file is empty or does not exist: $filePath")
            return false
        }
        Log.i(LOG_TAG, "sendFile start: $fileName, fileSize: $fileSize")

        var fis: BufferedInputStream? = null
        try {
            // The same tag bytes go into the header and are written again after the data, so they
            // mark both the start and the end of the file.
            val tag = DataBufferUtils.GetTagBytesToSendFile()
            val headerBytes = DataBufferUtils.GetHeaderToSendFile(
                tag,
                fileName,
                fileSize,
            )

            // The header is written before the file is opened, and a false return here stops the
            // transfer with nothing else sent.
            val retHeader = connection.write(headerBytes)
            if (!retHeader) {
                Log.i(LOG_TAG, "sendFile, write header tag failed")
                return false
            }

            fis = BufferedInputStream(Files.newInputStream(file.toPath()))
            val readBuffer = ByteArray(readSize)

            var len = fis.read(readBuffer)
            var readLength: Long = 0
            Log.i(LOG_TAG, "sendFile, readBuffer size: ${readBuffer.size}")
            // read returns -1 at end of stream, which ends the loop.
            while (len > 0) {
                // Copy only the bytes actually read. The last read is usually short, and sending
                // the whole buffer would append stale bytes from the previous chunk. For example,
                // a 1200-byte file over BLE goes out as 500, 500 and 200 bytes.
                val packet = readBuffer.copyOfRange(0, len)
                val retData = connection.write(packet)
                if (!retData) {
                    Log.i(LOG_TAG, "sendFile, write data failed")
                    return false
                }

                readLength += len
                Log.d(LOG_TAG, "sendFile, len: $len, readLength: $readLength, fileSize: $fileSize")
                len = fis.read(readBuffer)
            }

            val retEnd = connection.write(tag)
            if (!retEnd) {
                Log.i(LOG_TAG, "sendFile, write end tag failed")
                return false
            }
        } catch (e: Exception) {
            Log.i(LOG_TAG, "sendFile, error while sending file: ${e.message}")
            return false
        } finally {
            // Runs on every exit, including the early false returns inside the loop. The null
            // check covers failures that happen before the stream was opened.
            fis?.close()
        }

        Log.i(LOG_TAG, "sendFile end: $fileName")
        return true
    }

    /**
     * Sends base64 text as a file without writing it to disk. The header carries the decoded byte
     * count, and the text is then decoded and written chunk by chunk.
     */
    @Synchronized
    fun sendFileData(
        base64Str: String,
        fileName: String,
    ): Boolean {
        Log.i(LOG_TAG, "sendFileData, fileName: $fileName, base64 length: ${base64Str.length}")

        if (base64Str.isEmpty()) {
            Log.i(LOG_TAG, "sendFileData, base64 string is empty")
            return false
        }

        try {
            val tag = DataBufferUtils.GetTagBytesToSendFile()
            // The whole string is decoded once, only to learn its byte length for the header. An
            // invalid string is rejected here, before the header is written.
            val decodedSize = try {
                Base64.getDecoder().decode(base64Str).size.toLong()
            } catch (e: Exception) {
                Log.i(LOG_TAG, "sendFileData, invalid base64 string: ${e.message}")
                return false
            }
            Log.i(LOG_TAG, "sendFileData start: $fileName, decoded size: $decodedSize")

            val headerBytes = DataBufferUtils.GetHeaderToSendFile(tag, fileName, decodedSize)
            val retHeader = connection.write(headerBytes)
            if (!retHeader) {
                Log.i(LOG_TAG, "sendFileData, write header tag failed")
                return false
            }

            // Whole 4-character base64 groups, so every chunk decodes on its own
            val chunkSize = readSize / 3 * 4
            var position = 0

            while (position < base64Str.length) {
                // Example on BLE: chunkSize is 500 / 3 * 4 = 664 characters, which decode to 498
                // bytes. A 1000-character string is sent as 664 then 336 characters, that is 498
                // and 252 bytes. Only the final chunk can end in padding, since the full decode
                // above already accepted the string.
                val endPosition = minOf(position + chunkSize, base64Str.length)
                val chunk = base64Str.substring(position, endPosition)

                if (chunk.isEmpty()) {
                    Log.d(LOG_TAG, "sendFileData, chunk empty at position: $position")
                    break
                }

                val decodedChunk = try {
                    Base64.getDecoder().decode(chunk)
                } catch (e: Exception) {
                    Log.i(
                        LOG_TAG,
                        "sendFileData, failed to decode chunk at position $position: ${e.message}",
                    )
                    return false
                }

                val retData = connection.write(decodedChunk)
                if (!retData) {
                    Log.i(LOG_TAG, "sendFileData, write data failed at position: $position")
                    return false
                }

                position = endPosition
                Log.d(
                    LOG_TAG,
                    "sendFileData, sent chunk: position $position/${base64Str.length}, chunk size: ${chunk.length}",
                )
            }

            val retEnd = connection.write(tag)
            if (!retEnd) {
                Log.i(LOG_TAG, "sendFileData, write end tag failed")
                return false
            }

            Log.i(LOG_TAG, "sendFileData end: $fileName")
            return true
        } catch (e: Exception) {
            Log.i(LOG_TAG, "sendFileData, error while sending file: ${e.message}")
            return false
        }
    }
}

/*
 * Writes one incoming file to disk piece by piece and exposes its progress through flags.
 * Construction replaces any existing file of that name and opens a buffered stream. write appends
 * and flushes each piece, and close finishes the file. Errors are caught and recorded in isFailed
 * rather than thrown, so a caller watches isFailed, isFinished and lastWriteTime.
 */
package com.htc.glassesca.data

import com.htc.viveglass.sdk.Log

import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files

class FileWriter(val directory: String, val fileName: String) {
    companion object {
        private const val LOG_TAG = "FileWriter"
    }

    /**
     * Wall-clock time of the latest write call. It is set before the write, so it also moves when
     * that write fails.
     */
    var lastWriteTime: Long = 0
        private set

    var isFinished = false
        private set

    /** Set once opening, writing or flushing the file failed, so the file is incomplete. */
    var isFailed = false
        private set

    private lateinit var fos: BufferedOutputStream

    init {
        try {
            val dir = File(directory)
            if (!dir.exists()) {
                dir.mkdirs()
            }

            // An existing file is deleted rather than reused. Files.newOutputStream below creates
            // it again and truncates it, so no old bytes remain.
            val file = File(dir, fileName)
            if (file.exists()) {
                file.delete()
                Log.d(LOG_TAG, "Delete old file: $file")
            } else {
                val created = file.createNewFile()
                Log.d(LOG_TAG, "Create new file: $file, created: $created")
                if (!created) {
                    throw IOException("Unable to create new file")
                }
            }
            val path = file.toPath()
            fos = BufferedOutputStream(Files.newOutputStream(path))
            Log.d(LOG_TAG, "Create BufferedOutputStream: $fos")
        } catch (e: Exception) {
            e.printStackTrace()
            isFailed = true
        }
    }

    fun write(content: ByteArray, offset: Int, length: Int) {
        Log.d(LOG_TAG, "write, content size: ${content.size}, offset: $offset, length: $length")
        lastWriteTime = System.currentTimeMillis()
        try {
            fos.write(content, offset, length)
            // Flushing after each piece puts it in the file at once instead of holding it in the
            // buffer.
            fos.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            isFailed = true
        }
    }

    fun close() {
        Log.d(LOG_TAG, "close")
        try {
            fos.flush()
            fos.close()
        } catch (e: Exception) {
            Log.d(LOG_TAG, "exception in FileWriter, e: $e")
            isFailed = true
        } finally {
            // This is set even when closing failed, so isFinished alone does not mean the file is
            // complete, and isFailed must be checked too.
            isFinished = true
        }
    }
}

/*
 * Copies encoded frames out of a codec's shared output buffer into buffers of their own and logs a
 * running bitrate. The copies go to a single worker thread, which hands them to onFrameDelegate at
 * roughly targetFps. checkBuffer is the producer side and never blocks: it drops a frame when the
 * 100-slot queue is full. The worker blocks on the queue, sleeps when it is ahead of schedule and
 * resynchronises when it is more than two intervals behind. release interrupts the worker, which
 * then leaves its loop.
 */
package com.htc.glassesca.connection

import android.media.MediaCodec
import com.htc.viveglass.sdk.Log
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

class AudioVideoFrameProcessor(
    private val targetFps: Int = 30, // set target FPS
    private val onFrameDelegate: ((ByteBuffer, MediaCodec.BufferInfo) -> Unit)
) {
    /**
     * Byte count since the last bitrate log; it goes back to zero each time a rate is logged.
     */
    private var accumulatedBytes = 0
    private var lastLogTimeMs: Long = System.currentTimeMillis()
    private val LOG_INTERVAL_MS = 1000 // 1 s

    companion object {
        private const val LOG_TAG = "AudioVideoFrameProcessor"
    }

    // leaky bucket
    private val frameQueue = LinkedBlockingQueue<FrameData>(100)
    private val workerThread: Thread

    init {
        workerThread = Thread {
            // Integer division, so targetFps must be above zero; at 30 fps the interval is 33 ms,
            // which paces delivery slightly above 30 frames per second.
            val intervalMs = 1000L / targetFps
            var nextExpectedProcessTime = System.currentTimeMillis()

            try {
                while (!Thread.currentThread().isInterrupted) {
                    val frame = frameQueue.take() // if empty, block

                    // calculate time
                    val now = System.currentTimeMillis()

                    // if frame is too early, sleep it
                    if (now < nextExpectedProcessTime) {
                        // With a 33 ms interval, a frame taken 10 ms before its scheduled time
                        // waits those 10 ms, keeping deliveries evenly spaced.
                        Thread.sleep(nextExpectedProcessTime - now)
                    }
                    else if (now - nextExpectedProcessTime > intervalMs * 2) {
                        // if time is late, reset nextExpectedProcessTime
                        nextExpectedProcessTime = now
                    }

                    // deliver packet
                    onFrameDelegate(frame.byteBuffer, frame.bufferInfo)

                    // schedule nextExpectedProcessTime
                    nextExpectedProcessTime += intervalMs
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that the blocking call cleared, so the thread ends
                // with it set.
                Thread.currentThread().interrupt()
            }
        }
        workerThread.name = "FrameWorkerThread"
        workerThread.start()
    }

    fun checkBuffer(sourceBuffer: ByteBuffer, sourceInfo: MediaCodec.BufferInfo) {
        // bit rate
        accumulatedBytes += sourceInfo.size
        val currentTimeMs = System.currentTimeMillis()
        val timeDelta = currentTimeMs - lastLogTimeMs

        if (timeDelta >= LOG_INTERVAL_MS) {
            // Bits divided by milliseconds gives kilobits per second: 250000 bytes over 1000 ms
            // logs 2000 kbps.
            val bitrate = (accumulatedBytes * 8) / timeDelta
            Log.i(LOG_TAG, "Current Bitrate: $bitrate kbps")
            accumulatedBytes = 0
            lastLogTimeMs = currentTimeMs
        }

        // strip out from sourceBuffer
        val newBuffer = ByteBuffer.allocate(sourceInfo.size)
        // Position and limit are saved and restored so the caller's view of its buffer is the same
        // after the copy.
        val oldPos = sourceBuffer.position()
        val oldLimit = sourceBuffer.limit()

        sourceBuffer.position(sourceInfo.offset)
        sourceBuffer.limit(sourceInfo.offset + sourceInfo.size)
        newBuffer.put(sourceBuffer)
        // Sets position 0 and limit to the frame size so the worker reads the frame from its
        // start.
        newBuffer.flip()
        sourceBuffer.limit(oldLimit)
        sourceBuffer.position(oldPos)

        // set BufferInfo offset to 0
        val newInfo = MediaCodec.BufferInfo().apply {
            set(0, sourceInfo.size, sourceInfo.presentationTimeUs, sourceInfo.flags)
        }

        // put in queue
        val frame = FrameData(newBuffer, newInfo)
        // offer returns false at once when 100 frames are waiting, so the codec thread is never
        // held up.
        if (!frameQueue.offer(frame)) {
            Log.i(LOG_TAG, "Queue full, frame dropped!")
        }
    }

    fun release() {
        workerThread.interrupt()
    }

    private data class FrameData(
        val byteBuffer: ByteBuffer,
        val bufferInfo: MediaCodec.BufferInfo
    )

}

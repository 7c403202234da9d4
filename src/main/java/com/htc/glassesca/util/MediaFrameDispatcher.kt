/*
 * Replays queued media frames to a callback on one background thread, paced to their presentation
 * timestamps relative to the first frame. addFrame enqueues a frame, and the first call after
 * construction or shutdown also starts a single-thread executor. That thread takes frames in
 * order, rebases each timestamp on the first frame's, sleeps until the frame is due and then hands
 * it to the callback. shutdown interrupts the thread, drops queued frames and clears the timing
 * base, so the next addFrame starts a fresh run. Both methods are synchronized on the instance, so
 * starting and stopping cannot interleave.
 */
package com.htc.glassesca.util

import android.media.MediaCodec.BufferInfo
import com.htc.glassesca.data.MediaFrame
import com.htc.glassesca.data.MediaType
import com.htc.viveglass.sdk.Log
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

class MediaFrameDispatcher(type: MediaType, private val callback: Callback) {
    private val tag = "${type.value}FrameDispatcher"
    private val queue = LinkedBlockingQueue<MediaFrame>()
    private val isRunning = AtomicBoolean(false)
    private var executor: ExecutorService? = null
    /**
     * A value of -1 marks that no timing base has been recorded; the worker sets both fields and
     * shutdown resets them.
     */
    private var firstFrameNanos: Long = -1
    private var firstFrameMicros: Long = -1

    fun interface Callback {
        fun onFrame(buffer: ByteBuffer, info: BufferInfo)
    }

    // Synchronized with shutdown, so shutdown never sees the flag flipped before the executor is set.
    @Synchronized
    fun addFrame(frame: MediaFrame) {
        queue.offer(frame)

        // Only the call that flips the flag from false to true creates the executor; later calls
        // only enqueue.
        if (isRunning.compareAndSet(false, true)) {
            executor = Executors.newSingleThreadExecutor().also {
                it.execute {
                    try {
                        // Send the first frame immediately with a zero timestamp; it is the base
                        // the later frames are paced against.
                        val iFrame = queue.take()
                        firstFrameNanos = System.nanoTime()
                        firstFrameMicros = iFrame.presentationTimeUs
                        callback.onFrame(
                            ByteBuffer.wrap(iFrame.data),
                            BufferInfo().apply {
                                set(
                                    iFrame.offset,
                                    iFrame.size,
                                    0,
                                    iFrame.flags
                                )
                            }
                        )

                        // The loop also ends through InterruptedException, because shutdownNow
                        // interrupts a blocked take or sleep.
                        while (isRunning.get()) {
                            val frame = queue.take()

                            if (firstFrameNanos == -1L) {
                                firstFrameNanos = System.nanoTime()
                            }
                            if (firstFrameMicros == -1L) {
                                firstFrameMicros = frame.presentationTimeUs
                            }

                            // Rebases the timestamp on the first frame: with a base of 5,000,000
                            // µs, a frame at 5,033,000 µs becomes 33,000 µs.
                            if (frame.presentationTimeUs >= firstFrameMicros) {
                                frame.presentationTimeUs -= firstFrameMicros
                            } else {
                                Log.i(
                                    tag,
                                    "Unexpected frame timestamp: ${frame.presentationTimeUs} < $firstFrameMicros"
                                )
                                frame.presentationTimeUs = 0
                            }

                            // Microseconds of wall-clock time since the first frame was sent.
                            val elapsedTime = (System.nanoTime() - firstFrameNanos) / 1000
                            val timeDiff = frame.presentationTimeUs - elapsedTime

                            // A frame due at 33,000 µs when 10,000 µs have elapsed gives timeDiff
                            // 23,000, so the thread sleeps 23 ms; a frame less than 1 ms early, or
                            // one that is already late, is sent at once.
                            if (timeDiff >= 1000) {
                                Thread.sleep(timeDiff / 1000)
                            }

                            callback.onFrame(
                                ByteBuffer.wrap(frame.data),
                                BufferInfo().apply {
                                    set(
                                        frame.offset,
                                        frame.size,
                                        frame.presentationTimeUs,
                                        frame.flags
                                    )
                                }
                            )
                        }
                    } catch (e: InterruptedException) {
                        Log.i(tag, "Media frame dispatching interrupted")
                    }
                }
            }
        }
    }

    @Synchronized
    fun shutdown() {
        if (isRunning.compareAndSet(true, false)) {
            // Interrupts the worker thread so that a blocking take or sleep ends with
            // InterruptedException.
            executor?.shutdownNow()
            executor = null

            // Frames not yet dispatched are discarded rather than delivered.
            queue.clear()

            firstFrameNanos = -1
            firstFrameMicros = -1
        }
    }

    /**
     * Builds a one-line status string from the current fields without taking the instance lock.
     */
    fun dispatcherState(): String {
        return "$tag (isRunning: ${isRunning.get()}, " +
                "queuedFrames: ${queue.size}, " +
                "firstFrameNanos: $firstFrameNanos, " +
                "firstFrameMicros: $firstFrameMicros)"
    }
}

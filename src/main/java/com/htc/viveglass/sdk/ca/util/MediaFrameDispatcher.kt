/*
 * Queues media frames and hands them to a callback on one background thread, spacing them out so
 * each arrives when its presentation time says, measured from the first frame. The first addFrame
 * call after construction or a shutdown starts the worker. Later calls only add to the queue.
 * shutdown interrupts the worker, drops any queued frames and clears the timing baseline, so the
 * next addFrame starts a fresh session. The worker shares the queue, the running flag and both
 * baseline fields with these two synchronized methods.
 */
package com.htc.viveglass.sdk.ca.util

import android.media.MediaCodec
import com.htc.glassesca.data.MediaFrame
import com.htc.glassesca.data.MediaType
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

class MediaFrameDispatcher(
    type: MediaType,
    private val callback: Callback,
) {
    private val tag = "${type.value}FrameDispatcher"
    private val queue = LinkedBlockingQueue<MediaFrame>()
    private val isRunning = AtomicBoolean(false)
    private var executor: ExecutorService? = null

    /**
     * The value -1 means no baseline has been set. The worker sets it from the first frame, and
     * shutdown puts it back to -1.
     */
    private var firstFrameNanos: Long = -1
    private var firstFrameMicroseconds: Long = -1

    // Synchronized with shutdown, so shutdown never sees the flag flipped before the executor is set.
    @Synchronized
    fun addFrame(frame: MediaFrame) {
        queue.offer(frame)

        // Only the call that flips the flag from false creates a worker. Every other call just
        // leaves its frame in the queue.
        if (isRunning.compareAndSet(false, true)) {
            val service = Executors.newSingleThreadExecutor()
            service.execute {
                try {
                    // The first frame is sent at once with presentation time 0 and sets the
                    // timing baseline.
                    var frame = queue.take()
                    firstFrameNanos = System.nanoTime()
                    firstFrameMicroseconds = frame.presentationTimeUs

                    val resultInfo = MediaCodec.BufferInfo()
                    resultInfo.set(frame.offset, frame.size, 0, frame.flags)
                    callback.onFrame(ByteBuffer.wrap(frame.data), resultInfo)

                    // The flag is only checked between frames. shutdownNow interrupts take() or
                    // sleep(), which throws InterruptedException and ends the task.
                    while (isRunning.get()) {
                        frame = queue.take()

                        // If the baseline reads -1 here, the current frame becomes the new
                        // baseline.
                        if (firstFrameNanos == -1L) {
                            firstFrameNanos = System.nanoTime()
                        }
                        if (firstFrameMicroseconds == -1L) {
                            firstFrameMicroseconds = frame.presentationTimeUs
                        }

                        // Rebase to the first frame; earlier timestamps clamp to 0.
                        frame.presentationTimeUs =
                            if (frame.presentationTimeUs >= firstFrameMicroseconds) frame.presentationTimeUs - firstFrameMicroseconds
                            else 0

                        // Sleep to sync presentation time
                        val microsSinceStart = (System.nanoTime() - firstFrameNanos) / 1000
                        // Example: the baseline is at 1,000,000 µs, so a frame at 1,050,000 µs is
                        // rebased to 50,000. If 20,000 µs have passed, diffMillis is 30 and the
                        // thread sleeps 30 ms. A frame that is already late gives 0 or less and is
                        // sent at once.
                        val diffMillis = (frame.presentationTimeUs - microsSinceStart) / 1000
                        if (diffMillis >= 1) {
                            Thread.sleep(diffMillis)
                        }

                        // ByteBuffer.wrap shares the frame's array without copying it, so the
                        // callback sees the frame's own bytes.
                        val frameInfo = MediaCodec.BufferInfo()
                        frameInfo.set(frame.offset, frame.size, frame.presentationTimeUs, frame.flags)
                        callback.onFrame(ByteBuffer.wrap(frame.data), frameInfo)
                    }
                } catch (e: InterruptedException) {
                    // Quit
                }
            }
            executor = service
        }
    }

    @Synchronized
    fun shutdown() {
        // Acts only while running, so calling shutdown a second time does nothing.
        if (isRunning.compareAndSet(true, false)) {
            executor?.shutdownNow()
            executor = null

            // Clearing the baseline means the next session's first frame is again sent at time 0.
            queue.clear()
            firstFrameNanos = -1
            firstFrameMicroseconds = -1
        }
    }

    /**
     * Builds a one-line snapshot of the state. It reads the fields without taking the lock.
     */
    fun dispatcherState() =
        "$tag (isRunning: ${isRunning.get()}, queuedFrames: ${queue.size}, firstFrameNanos: $firstFrameNanos, firstFrameMicros: $firstFrameMicroseconds)"

    interface Callback {
        fun onFrame(buffer: ByteBuffer, info: MediaCodec.BufferInfo)
    }
}

/*
 * Replays one track of a media asset as a live stream. setup opens the descriptor with
 * MediaExtractor and selects the first track whose MIME type matches the prefix. processFrames
 * then starts a worker thread that reports STARTED, sends the codec config data, and feeds each
 * sample to the buffer callback at the pace of its presentation time. When it ends, the worker
 * releases the extractor and reports STOPPED. stopExtract and isRunning reach that thread through
 * the volatile running flag and the thread reference.
 */
package com.htc.viveglass.sdk.simulator;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.htc.viveglass.sdk.StreamingEvent;
import com.htc.viveglass.sdk.client.StreamingBufferCallback;
import com.htc.viveglass.sdk.client.StreamingEventCallback;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class MediaFrameExtractor {

    private final AssetFileDescriptor mFD;
    private final String mMimeTypePrefix;
    private final StreamingBufferCallback mStreamingBufferCallback;
    private final StreamingEventCallback mStreamingEventCallback;
    private MediaExtractor mExtractor;
    private int mTrackIndex = -1;
    /**
     * Volatile because stopExtract and isRunning use it from the caller's thread, while the worker
     * reads it on each loop pass and clears it on exit.
     */
    private volatile boolean mIsRunning = false;
    private Thread mThread = null;

    public MediaFrameExtractor(AssetFileDescriptor fd, String mimeTypePrefix,
            StreamingBufferCallback bufferCallback, StreamingEventCallback eventCallback) {
        mFD = fd;
        mMimeTypePrefix = mimeTypePrefix;
        mStreamingBufferCallback = bufferCallback;
        mStreamingEventCallback = eventCallback;
    }

    private boolean setup() {
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(mFD);
            // The descriptor is closed right after the source is set, and the catch below closes
            // it on failure as well, so neither path leaves it open.
            mFD.close();
        } catch (IOException e) {
            release();
            try {
                mFD.close();
            } catch (IOException ignored) {
            }
            return false;
        }

        // The first track whose MIME type starts with the prefix wins; for example, a prefix of
        // "video/" picks the first video track and skips any audio tracks.
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);

            // get mime type from format
            String mime = format.getString(MediaFormat.KEY_MIME);

            // check mime type
            if (mime != null && mime.startsWith(mMimeTypePrefix)) {
                // select the matching track
                mTrackIndex = i;
                mExtractor.selectTrack(mTrackIndex);
                return true;
            }
        }

        mExtractor.release();
        mExtractor = null;
        return false;
    }

    private void release() {
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
            mTrackIndex = -1;
        }
    }

    /**
     * Copies the current sample into byteBuffer from offset 0, fills bufferInfo with its size,
     * time and flags, and advances the extractor. It returns the byte count, or -1 when no track
     * is selected (bufferInfo untouched) or the stream has ended (bufferInfo then carries only the
     * end-of-stream flag).
     */
    private int readNextSample(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // check extractor instance and track index
        if (mExtractor == null || mTrackIndex == -1) {
            return -1;
        }

        // read next sample
        int numOfBytes = mExtractor.readSampleData(byteBuffer, 0);
        if (numOfBytes < 0) {
            // No sample found, the end of the stream
            bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return -1;
        }

        bufferInfo.offset = 0;
        bufferInfo.size = numOfBytes;
        bufferInfo.presentationTimeUs = mExtractor.getSampleTime();
        bufferInfo.flags = mExtractor.getSampleFlags();

        // move to next sample
        mExtractor.advance();
        return numOfBytes;
    }

    /**
     * Sends the codec-specific data once, before any sample, as one buffer flagged
     * BUFFER_FLAG_CODEC_CONFIG with time 0; nothing is sent when the format has no csd-0.
     */
    private void sendConfigFrame(MediaFormat format) {
        // get CSD-0 from format
        ByteBuffer csd0 = format.getByteBuffer("csd-0");
        if (csd0 == null) {
            return;
        }

        // get CSD-1 from format
        ByteBuffer csd1 = format.getByteBuffer("csd-1");
        // For example, a 25-byte csd-0 and an 8-byte csd-1 give a 33-byte buffer; with no csd-1,
        // only csd-0 is copied.
        int csdSize = csd0.remaining() + (csd1 != null ? csd1.remaining() : 0);

        // combine csd0 and csd1 into one ByteBuffer
        ByteBuffer csd = ByteBuffer.allocate(csdSize);
        csd.put(csd0);
        if (csd1 != null) {
            csd.put(csd1);
        }
        ((Buffer) csd).flip();

        // create buffer info
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // The flip above sets position 0 and limit csdSize, so the callback reads exactly the
        // combined bytes; the cast binds the call to Buffer.flip, which every Java runtime has.
        bufferInfo.set(0, csdSize, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);

        // send buffer info
        if (mStreamingBufferCallback != null) {
            mStreamingBufferCallback.onReceiveBuffer(csd, bufferInfo);
        }
    }

    public boolean processFrames() {
        // Only one worker thread is allowed per instance. Checked first, so a call while it plays
        // leaves its extractor and running flag alone.
        if (mThread != null && mThread.isAlive()) {
            return false;
        }

        mIsRunning = true;
        if (!setup()) {
            mIsRunning = false;
            return false;
        }

        // get format information
        MediaFormat format = mExtractor.getTrackFormat(mTrackIndex);
        // One sample buffer, sized from the track's maximum input size, or 1 MiB when the format
        // does not state one.
        final int maxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1048576);
        final ByteBuffer buffer = ByteBuffer.allocate(maxInputSize);
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        mThread = new Thread(() -> {
            try {
                if (mStreamingEventCallback != null) {
                    mStreamingEventCallback.onStreamingEvent(StreamingEvent.STARTED);
                }

                // send CSD data
                sendConfigFrame(format);

                long startWhen = System.nanoTime() / 1000;

                // get frames and send to callback, paced by their presentation time
                while (readNextSample(buffer, bufferInfo) > 0 && mIsRunning) {
                    // Presentation time is compared with the time elapsed since start, both in
                    // microseconds. For example, a sample stamped 40000 us with 15000 us elapsed
                    // waits 25000 us, slept as 25 ms; the division truncates, so waits under 1000
                    // us sleep 0 ms and late samples go out at once.
                    final long sampleStamp = bufferInfo.presentationTimeUs;
                    final long realStamp = System.nanoTime() / 1000 - startWhen;
                    final long sleepTime = sampleStamp - realStamp;
                    if (sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime / 1000);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                    // The same buffer and bufferInfo are reused for every sample, so the callback
                    // must use the data before returning; the next read overwrites it.
                    if (mStreamingBufferCallback != null) {
                        mStreamingBufferCallback.onReceiveBuffer(buffer, bufferInfo);
                    }
                }
            } finally {
                // Runs however the worker exits, whether at end of stream, on stop or on an
                // exception from a callback, so the extractor is released and STOPPED follows
                // STARTED.
                mIsRunning = false;
                release();
                if (mStreamingEventCallback != null) {
                    mStreamingEventCallback.onStreamingEvent(StreamingEvent.STOPPED);
                }
            }
        });
        mThread.start();
        return true;
    }

    /**
     * Returns at once if nothing is running; otherwise it clears the flag, interrupts any pending
     * sleep, and waits up to 2000 ms for the worker before dropping its reference.
     */
    public void stopExtract() {
        if (!mIsRunning || mThread == null) {
            return;
        }
        mIsRunning = false;
        mThread.interrupt();
        try {
            mThread.join(2000);
        } catch (InterruptedException ignored) {
        }
        mThread = null;
    }

    public boolean isRunning() {
        return mIsRunning;
    }
}

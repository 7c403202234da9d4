/*
 * Reassembles framed messages from a byte stream that arrives in chunks of any size. addBuffer
 * appends each chunk to a growing buffer and calls checkWrappedBuffer, which reads the frame tag
 * and hands off to the JSON or file decoder; each of those consumes one header field or body
 * piece, then calls checkWrappedBuffer again at the new offset until bytes run out.
 * removeWrappedBuffer then moves the unread bytes to the front, and the fields record which parts
 * of the current frame are already consumed so the next chunk resumes there. JSON payloads are
 * delivered whole at their trailer, while file data is streamed to the callback piece by piece
 * with progress.
 */
package com.htc.glassesca.data;

import android.content.Context;

import com.htc.viveglass.sdk.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataBufferDecoder {
    private static final String TAG = "DataBufferDecoder";
    private static final boolean DEBUG = false;
    /**
     * A chunk arriving more than this many milliseconds after the previous one discards all
     * buffered state.
     */
    private static final int TIME_INTERVAL = 30000; // 30 seconds

    /**
     * Capacity may exceed wrappedBufferLength, which counts the valid unread bytes at the front;
     * the array only grows, except on a timeout.
     */
    private byte[] wrappedBuffer = new byte[0];
    private int wrappedBufferLength = 0;

    /**
     * Tag of the frame in progress; null means the next bytes must start a new frame. Its first
     * byte selects JSON or file, and the frame's trailer must equal all four bytes.
     */
    private byte[] tagBytes = null;
    /**
     * -1 means the length field is unread, a positive value is payload still to collect, and 0
     * means the trailer tag is next.
     */
    private int jsonDataLength = -1;
    private final List<byte[]> jsonDataArray = new ArrayList<>();

    private int fileNameLength = -1;
    /**
     * Same scheme as jsonDataLength, applied to file data; fileDataLength keeps the total so
     * progress can be computed.
     */
    private long fileDataRemaining = -1;
    private long fileDataLength = -1;
    private String fileName = null;

    /**
     * Starts at 0, so the first addBuffer call always takes the timeout branch.
     */
    private long lastAddTime = 0;

    private DecoderCallback mCallback;

    private Context context;

    public DataBufferDecoder(Context context, DecoderCallback callback) {
        this.context = context;
        this.mCallback = callback;
    }

    public void setCallback(DecoderCallback callback) {
        this.mCallback = callback;
    }

    public synchronized void addBuffer(byte[] buffer, int size) throws Exception {
        // After a gap the old bytes are dropped and the array is resized to exactly this chunk;
        // clear also reports an interrupted file as failed.
        if (System.currentTimeMillis() > lastAddTime + TIME_INTERVAL) {
            Log.i(TAG, "Warning: clearing data buffer after no data added for at least 30 seconds.");
            wrappedBuffer = new byte[size];
            clear();
        } else if (wrappedBuffer.length < (wrappedBufferLength + size)) {
            // Grow to exactly the needed size, keeping the valid bytes.
            byte[] tmpBytes = new byte[wrappedBufferLength + size];
            System.arraycopy(wrappedBuffer, 0, tmpBytes, 0, wrappedBufferLength);
            wrappedBuffer = tmpBytes;
        }
        System.arraycopy(buffer, 0, wrappedBuffer, wrappedBufferLength, size);
        wrappedBufferLength += size;
        lastAddTime = System.currentTimeMillis();

        // Parsing always starts at offset 0 because earlier passes compact consumed bytes away;
        // callbacks run on this thread while the lock is held.
        checkWrappedBuffer(0);
    }

    /**
     * Drops any partial frame and the unread input, as a long gap does; a file it cuts off is
     * reported as failed.
     */
    public synchronized void reset() {
        clear();
    }

    // Reads the 4-byte tag if needed, then dispatches to the JSON or file decoder by its first byte
    private void checkWrappedBuffer(int offset) {
        // Everything up to offset has been consumed, so compacting leaves the buffer empty.
        if (wrappedBufferLength == offset) {
            removeWrappedBuffer(offset);
        } else {
            if (this.tagBytes == null) {
                this.tagBytes = DataBufferUtils.GetTagBytes(wrappedBuffer, offset, wrappedBufferLength);
                if (tagBytes == null) {
                    // Fewer than 4 bytes for a tag: keep them and wait for more.
                    removeWrappedBuffer(offset);
                    return;
                } else {
                    offset += tagBytes.length;
                }
            }

            switch (this.tagBytes[0]) {
            case DataBufferUtils.TAG_JSON_HEAD:
                decodeJsonBuffer(offset);
                break;
            case DataBufferUtils.TAG_FILE_HEAD:
                decodeFileBuffer(offset);
                break;
            default:
                // An unknown type byte drops the frame and all unread bytes.
                clear();
                break;
            }
        }
    }

    /**
     * Shifts the unread bytes at offset to the front; fields are untouched, so the next pass
     * resumes in the same frame state at offset 0.
     */
    private void removeWrappedBuffer(int offset) {
        if (offset > 0) {
            int newLength = wrappedBufferLength - offset;
            System.arraycopy(wrappedBuffer, offset, wrappedBuffer, 0, newLength);
            wrappedBufferLength = newLength;
        }
    }

    private void decodeJsonBuffer(int offset) {
        if (jsonDataLength < 0) {
            jsonDataLength = DataBufferUtils.GetIntFromBuffer(wrappedBuffer, offset, wrappedBufferLength);
            // 0 is also what GetIntFromBuffer returns when fewer than 4 bytes are buffered, so
            // this is handled as a short read: the length is left unread and the bytes kept.
            if (jsonDataLength == 0) {
                jsonDataLength = -1;
                removeWrappedBuffer(offset);
            } else if (jsonDataLength < 0) {
                // A negative length, meaning the high bit is set, is rejected and all state
                // cleared.
                clear();
            } else {
                checkWrappedBuffer(offset + 4);
            }
        } else if (jsonDataLength > 0) {
            if (wrappedBufferLength <= offset) {
                return;
            }

            // Takes the smaller of the remaining payload and the buffered bytes; for example, 10
            // bytes left with 6 available copies 6 and leaves jsonDataLength at 4, so the next
            // pass finds the buffer empty and compacts it.
            int endPosition = wrappedBufferLength;
            if (jsonDataLength < wrappedBufferLength - offset) {
                endPosition = offset + jsonDataLength;
            }
            jsonDataArray.add(Arrays.copyOfRange(wrappedBuffer, offset, endPosition));
            jsonDataLength -= endPosition - offset;
            checkWrappedBuffer(endPosition);
        } else {
            byte[] tmpTagBytes = DataBufferUtils.GetTagBytes(wrappedBuffer, offset, wrappedBufferLength);
            if (tmpTagBytes != null) {
                // The trailer must repeat the frame's full tag, random bytes included; any
                // mismatch discards the frame and everything unread.
                if (Arrays.equals(this.tagBytes, tmpTagBytes)) {
                    mCallback.onReceiveJsonData(DataBufferUtils.CombineBuffers(jsonDataArray));

                    // Per-frame state is reset but unread bytes stay, so a following frame in the
                    // same chunk is parsed at once.
                    clearCacheData();
                    checkWrappedBuffer(offset + 4);
                } else {
                    clear();
                }
            } else {
                removeWrappedBuffer(offset);
            }
        }
    }

    private void decodeFileBuffer(int offset) {
        if (fileNameLength < 0) {
            fileNameLength = DataBufferUtils.GetIntFromBuffer(wrappedBuffer, offset, wrappedBufferLength);
            if (fileNameLength == 0) {
                fileNameLength = -1;
                removeWrappedBuffer(offset);
            } else if (fileNameLength < 0) {
                clear();
            } else {
                checkWrappedBuffer(offset + 4);
            }
        } else if (fileName == null) {
            // Proceeds only when more bytes than the name length are buffered; otherwise the name
            // length stays known and the bytes are kept.
            if (wrappedBufferLength - offset > fileNameLength) {
                int endPosition = offset + fileNameLength;
                // Decoded with the platform default charset, as GetHeaderToSendFile encodes it.
                fileName = new String(Arrays.copyOfRange(wrappedBuffer, offset, endPosition));

                checkWrappedBuffer(endPosition);
            } else {
                removeWrappedBuffer(offset);
            }
        } else if (fileDataRemaining < 0) {
            fileDataRemaining = DataBufferUtils.GetLongFromBuffer(wrappedBuffer, offset, wrappedBufferLength);
            // GetLongFromBuffer returns 0 on a short read; the length check separates that from a
            // real zero-length file, which goes straight to the trailer.
            if ((wrappedBufferLength < (offset + 8)) && (fileDataRemaining == 0)) {
                Log.i(TAG, "need more data to get data length");
                fileDataLength = -1;
                fileDataRemaining = -1;
                removeWrappedBuffer(offset);
            } else if (fileDataRemaining < 0) {
                clear();
            } else {
                fileDataLength = fileDataRemaining;
                checkWrappedBuffer(offset + 8);
            }
        } else if (fileDataRemaining > 0) {
            if (wrappedBufferLength <= offset) {
                return;
            }

            // Computed as long because the remaining count can exceed int range; after clipping to
            // the buffered length it fits an int.
            long endPosition = offset + fileDataRemaining;
            if (wrappedBufferLength < endPosition) {
                endPosition = wrappedBufferLength;
            }

            int endPositionInt = (int)endPosition;
            int dataSize = endPositionInt - offset;
            // The callback gets the shared buffer itself, which later compaction and appends
            // overwrite, so it must use the bytes before returning. Progress is measured before
            // this piece: 100 bytes in pieces of 40, 40 and 20 report 0, 0.4 and 0.8.
            mCallback.onReceiveFile(fileName, wrappedBuffer, offset, dataSize, (float)(fileDataLength - fileDataRemaining) / fileDataLength);
            fileDataRemaining -= dataSize;

            checkWrappedBuffer(endPositionInt);
        } else {
            byte[] tmpTagBytes = DataBufferUtils.GetTagBytes(wrappedBuffer, offset, wrappedBufferLength);
            if (tmpTagBytes != null) {
                if (Arrays.equals(this.tagBytes, tmpTagBytes)) {
                    // Completion is signalled with length 0 and progress 1.
                    mCallback.onReceiveFile(fileName, new byte[0], 0, 0, 1);
                    clearCacheData();

                    checkWrappedBuffer(offset + 4);
                } else {
                    // Failure is signalled with length -1 and progress 0.
                    mCallback.onReceiveFile(fileName, new byte[0], 0, -1, 0);
                    clear();
                }
            } else {
                removeWrappedBuffer(offset);
            }
        }
    }

    private void clear() {
        // Only a file whose data was still streaming is reported as failed; one waiting for its
        // trailer is not.
        if ((fileName != null) && (fileDataRemaining > 0)) {
            mCallback.onReceiveFile(fileName, new byte[0], 0, -1, 0);
        }

        clearCacheData();
        // Drops every unread byte, not just the current frame.
        wrappedBufferLength = 0;
    }

    /**
     * Resets per-frame state but keeps buffered bytes; fileDataLength is overwritten when the next
     * length is read.
     */
    private void clearCacheData() {
        tagBytes = null;
        jsonDataLength = -1;
        jsonDataArray.clear();

        fileName = null;
        fileNameLength = -1;
        fileDataRemaining = -1;
    }

    /**
     * onReceiveFile uses length -1 for failure and length 0 with progress 1 for completion; other
     * calls carry a piece of file data.
     */
    public interface DecoderCallback {
        public void onReceiveJsonData(byte[] jsonData);
        public void onReceiveFile(String filename, byte[] data, int offset, int length, float progress);
    }
}

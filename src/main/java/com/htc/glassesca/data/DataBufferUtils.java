/*
 * Builds the byte frames that DataBufferDecoder parses and supplies its bounds-checked field
 * readers. A frame is a 4-byte tag whose first byte gives the type and whose other three are
 * random, then big-endian length fields, the payload, and the same tag again as trailer. The
 * readers return null or 0 when too few bytes remain, which the decoder treats as a signal to wait
 * for more input.
 */
package com.htc.glassesca.data;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DataBufferUtils {
    @SuppressWarnings("unused")
    private static final String TAG = "DataBufferUtils";

    public static final byte TAG_JSON_HEAD = 0x00;
    public static final byte TAG_FILE_HEAD = 0x01;

    /**
     * Returns the encoded name length plus 16 bytes: tag, 4-byte name length, name, 8-byte data
     * length. The decoder then expects dataLength data bytes and this tag again as trailer;
     * tagBytes needs at least 4 bytes.
     */
    public static byte[] GetHeaderToSendFile(byte[] tagBytes, String fileName, long dataLength) {
        byte[] fileNameBytes = fileName.getBytes();

        byte[] retBytes = new byte[fileNameBytes.length + 16];
        byte[] nameLengthBytes = ByteBuffer.allocate(4).putInt(fileNameBytes.length).array();
        System.arraycopy(tagBytes, 0, retBytes, 0, 4);
        System.arraycopy(nameLengthBytes, 0, retBytes, 4, 4);
        System.arraycopy(fileNameBytes, 0, retBytes, 8, fileNameBytes.length);
        System.arraycopy(ByteBuffer.allocate(8).putLong(dataLength).array(), 0, retBytes, 8 + fileNameBytes.length, 8);
        return retBytes;
    }

    /**
     * Only the first byte is fixed; the random rest lets the decoder match the trailer to this
     * frame.
     */
    public static byte[] GetTagBytesToSendFile() {
        byte[] tagBytes = new byte[4];
        new Random().nextBytes(tagBytes);
        tagBytes[0] = TAG_FILE_HEAD;
        return tagBytes;
    }

    /**
     * Builds a complete JSON frame: a 5-byte payload gives 4 + 4 + 5 + 4 = 17 bytes.
     */
    public static byte[] GetWrappedBuffersFromBuffer(byte[] buffer) {
        byte[] tagBytes = new byte[4];
        byte[] ret = new byte[8 + buffer.length + 4];
        new Random().nextBytes(tagBytes);
        tagBytes[0] = TAG_JSON_HEAD;

        System.arraycopy(tagBytes, 0, ret, 0, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(buffer.length).array(), 0, ret, 4, 4);
        System.arraycopy(buffer, 0, ret, 8, buffer.length);
        System.arraycopy(tagBytes, 0, ret, 8 + buffer.length, 4);
        return ret;
    }

    public static byte[] GetTagBytes(byte[] buffer, int offset, int totalLength) {
        if (totalLength < offset + 4) {
            return null;
        } else {
            return Arrays.copyOfRange(buffer, offset, offset + 4);
        }
    }

    /**
     * Returns 0 when fewer than 4 bytes remain, which callers cannot tell from a stored zero
     * without checking the length themselves.
     */
    public static int GetIntFromBuffer(byte[] buffer, int offset, int totalLength) {
        if (totalLength < offset + 4) {
            return 0;
        } else {
            return bytesToInt(Arrays.copyOfRange(buffer, offset, offset + 4));
        }
    }

    public static long GetLongFromBuffer(byte[] buffer, int offset, int totalLength) {
        if (totalLength < offset + 8) {
            return 0;
        } else {
            return bytesToLong(Arrays.copyOfRange(buffer, offset, offset + 8));
        }
    }

    /**
     * Sums the lengths first so one array is allocated; an empty list gives an empty array.
     */
    public static byte[] CombineBuffers(List<byte[]> byteList) {
        int length = 0;
        for (byte[] bytes : byteList) {
            length += bytes.length;
        }

        int offset = 0;
        byte[] tmpBytes = new byte[length];
        for (byte[] bytes : byteList) {
            System.arraycopy(bytes, 0, tmpBytes, offset, bytes.length);
            offset += bytes.length;
        }
        return tmpBytes;
    }

    // convert bytes to int
    private static int bytesToInt(byte[] bytes) {
        // Big-endian: bytes 00 00 01 02 give 258, and a first byte of 0x80 or above yields a
        // negative value.
        if (bytes.length != 4) return -1;
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * ByteBuffer defaults to big-endian, matching putLong in GetHeaderToSendFile.
     */
    private static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(bytes);
        ((Buffer) buffer).flip();
        return buffer.getLong();
    }
}

/*
 * Splits a byte array into UDP-sized fragments, each with a 12-byte little-endian header, and
 * rebuilds the array on the receiving side. StreamFragmenter writes frame id, fragment count,
 * fragment index and total byte size ahead of each slice of at most UDP_MTU bytes.
 * StreamReassembler reads the same fields, allocates one buffer per frame id and copies each
 * payload to index times UDP_MTU. The reassembler holds state for one frame at a time, so a
 * fragment with a different id discards any partial frame.
 */
package com.htc.glassesca.mock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class StreamPacketUtils {
    /**
     * 4 bytes frame id, 2 bytes count, 2 bytes index and 4 bytes total size.
     */
    public static final int HEADER_SIZE = 12;
    public static final int UDP_MTU = 1400;

    public static class StreamFragmenter {
        public static List<byte[]> fragment(byte[] data, int frameId) {
            int dataSize = data.length;
            // For 3000 bytes this gives ceil(3000 / 1400) = 3 fragments carrying 1400, 1400 and
            // 200 bytes; empty data gives 0 fragments and an empty list.
            int totalFragments = (int) Math.ceil((double) dataSize / UDP_MTU);

            List<byte[]> fragments = new ArrayList<>();
            for (int i = 0; i < totalFragments; i++) {
                int offset = i * UDP_MTU;
                int len = Math.min(UDP_MTU, dataSize - offset);

                ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + len);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.putInt(frameId);
                // Count and index are written as shorts and read back masked with 0xFFFF, so they
                // round-trip as unsigned values up to 65535.
                buffer.putShort((short) totalFragments);
                buffer.putShort((short) i);
                buffer.putInt(dataSize);

                buffer.put(data, offset, len);
                fragments.add(buffer.array());
            }
            return fragments;
        }
    }

    public static class StreamReassembler {
        // No frame yet, so the first frame, even one with id 0, counts as new.
        private int currentFrameId = -1;
        private byte[] buffer = null;
        private final BitSet receivedIndexes = new BitSet();
        private int receivedFragments = 0;
        private int expectedFragments = 0;

        public byte[] process(byte[] data, int length) {
            // A packet of header size or less carries no payload and is ignored.
            if (length <= HEADER_SIZE) return null;

            ByteBuffer bb = ByteBuffer.wrap(data, 0, length);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            int frameId = bb.getInt();
            int totalFrags = bb.getShort() & 0xFFFF;
            int fragIndex = bb.getShort() & 0xFFFF;
            int totalSize = bb.getInt();
            // Rejects headers whose size cannot fit the declared slices, e.g. 2 fragments with
            // totalSize 3000 exceeds 2 * 1400 = 2800.
            if (totalFrags == 0 || totalSize < 0 || totalSize > (long) totalFrags * UDP_MTU) {
                return null;
            }
            // Any different id, older or newer, restarts assembly; the count taken from the first
            // fragment of a frame is the one used to decide completion.
            if (frameId != currentFrameId) {
                currentFrameId = frameId;
                buffer = new byte[totalSize];
                receivedIndexes.clear();
                receivedFragments = 0;
                expectedFragments = totalFrags;
            }

            // After a frame is returned the buffer is null, so further fragments with the same id
            // are ignored until a new id arrives.
            if (buffer == null) return null;

            // Fragment 2 lands at offset 2800; the check below compares against buffer.length -
            // offset so the sum cannot overflow.
            int offset = fragIndex * UDP_MTU;
            int payloadLen = length - HEADER_SIZE;
            // A fragment received again is not counted twice.
            if (offset <= buffer.length && payloadLen <= buffer.length - offset
                    && !receivedIndexes.get(fragIndex)) {
                receivedIndexes.set(fragIndex);
                System.arraycopy(data, HEADER_SIZE, buffer, offset, payloadLen);
                receivedFragments++;
            }

            // The frame is returned once as many distinct fragments as the header declared have
            // been copied.
            if (receivedFragments >= expectedFragments) {
                byte[] result = buffer;
                buffer = null;
                return result;
            }

            return null;
        }
    }

}

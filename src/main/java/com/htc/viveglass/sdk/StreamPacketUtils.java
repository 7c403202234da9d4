package com.htc.viveglass.sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

class StreamPacketUtils {
    // 12 bytes: int(4) + short(2) + short(2) + int(4)
    public static final int HEADER_SIZE = 12; 
    // MTU limit for payload.
    public static final int UDP_MTU = 1400;

    public static class StreamFragmenter {
        /**
         * Splits a byte array into a list of UDP packets.
         * @param data The data to fragment.
         * @param frameId The unique ID for this frame.
         * @return List of byte arrays, where each array is a packet with a header.
         */
        public static List<byte[]> fragment(byte[] data, int frameId) {
            int totalSize = data.length;
            int totalFragments = (int) Math.ceil((double) totalSize / UDP_MTU);
            List<byte[]> packets = new ArrayList<>();

            for (int i = 0; i < totalFragments; i++) {
                int startByte = i * UDP_MTU;
                int endByte = Math.min(startByte + UDP_MTU, totalSize);
                int payloadSize = endByte - startByte;

                // Header structure:
                // [FrameID: 4 bytes] [TotalFragments: 2 bytes] [FragmentIndex: 2 bytes] [TotalFrameSize: 4 bytes]
                ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
                header.order(ByteOrder.LITTLE_ENDIAN);
                header.putInt(frameId);
                header.putShort((short) totalFragments); // Max 65535 fragments
                header.putShort((short) i); // Current Fragment Index
                header.putInt(totalSize);

                // Combine Header + Payload
                ByteBuffer packet = ByteBuffer.allocate(HEADER_SIZE + payloadSize);
                packet.put(header.array());
                packet.put(data, startByte, payloadSize);
                
                packets.add(packet.array());
            }
            return packets;
        }
    }

    public static class StreamReassembler {
        // No frame yet, so the first frame, even one with id 0, counts as new.
        private int currentFrameId = -1;
        private byte[] buffer = null;
        private final BitSet receivedIndexes = new BitSet();
        private int receivedFragments = 0;
        private int expectedFragments = 0;

        /**
         * Process an incoming packet.
         * @param packetData The raw UDP packet data.
         * @param len Length of the packet.
         * @return The full reassembled data byte[] if the frame is complete, otherwise null.
         */
        public byte[] process(byte[] packetData, int len) {
            if (len <= HEADER_SIZE) return null; // Drop invalid packets

            ByteBuffer bb = ByteBuffer.wrap(packetData, 0, len);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            int frameId = bb.getInt();
            int totalFragments = bb.getShort();
            int fragmentIndex = bb.getShort();
            int totalFrameSize = bb.getInt();

            // Treat the header shorts as unsigned values
            totalFragments &= 0xFFFF;
            fragmentIndex &= 0xFFFF;

            // Drop packets whose frame size does not match the fragment count of the header
            if (totalFrameSize <= 0
                    || ((long) totalFrameSize + UDP_MTU - 1) / UDP_MTU != totalFragments) {
                return null;
            }

            // --- Reassembly Logic ---

            // 1. New Frame Started (or first frame)
            if (frameId != currentFrameId) {
                currentFrameId = frameId;
                buffer = new byte[totalFrameSize];
                receivedIndexes.clear();
                receivedFragments = 0;
                expectedFragments = totalFragments;
            }

            // 2. Handle current frame data
            if (buffer == null) return null; // No frame in progress, e.g. the current frame was already completed

            // Payload Copy
            int payloadSize = len - HEADER_SIZE;
            int offset = fragmentIndex * UDP_MTU;

            // Safety check; a fragment received again is not counted twice
            if (offset + payloadSize <= buffer.length && !receivedIndexes.get(fragmentIndex)) {
                receivedIndexes.set(fragmentIndex);
                System.arraycopy(packetData, HEADER_SIZE, buffer, offset, payloadSize);
                receivedFragments++;
            }

            // 3. Check Completeness
            if (receivedFragments >= expectedFragments) {
                byte[] completeFrame = buffer;
                // Reset buffer
                buffer = null; 
                return completeFrame;
            }

            return null;
        }
    }
}

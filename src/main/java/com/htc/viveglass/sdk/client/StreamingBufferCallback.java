package com.htc.viveglass.sdk.client;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Receives the encoded media frames of a stream.
 */
public interface StreamingBufferCallback {
    void onReceiveBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
}

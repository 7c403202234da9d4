package com.htc.viveglass.sdk.client;

import com.htc.viveglass.sdk.StreamingEvent;

/**
 * Receives the events of a stream.
 */
public interface StreamingEventCallback {
    void onStreamingEvent(StreamingEvent event);
}

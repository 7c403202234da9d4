package com.htc.viveglass.sdk.client;

import com.htc.viveglass.sdk.CaptureEvent;
import com.htc.viveglass.sdk.ConnectionState;
import com.htc.viveglass.sdk.ImagePayload;
import com.htc.viveglass.sdk.KeyEvent;
import com.htc.viveglass.sdk.SynthesisEvent;
import com.htc.viveglass.sdk.TranscribedEvent;

/**
 * Events of a {@link ViveGlassClient}, passed to {@link ViveGlassClient#connect}.
 */
public interface ViveGlassClientCallback {
    void onConnectionStateChanged(ConnectionState state);

    /** The text is empty unless the event is SUCCESS. */
    void onSpeechTranscribed(TranscribedEvent event, String text);

    void onTextSpoken(SynthesisEvent event);

    /** The payload holds the image on SUCCESS; it may be empty or null otherwise. */
    void onImageCaptured(CaptureEvent event, ImagePayload payload);

    void onKeyEvent(KeyEvent event);
}

package com.htc.viveglass.sdk.client;

import android.app.Activity;

import com.htc.viveglass.sdk.AudioChannel;
import com.htc.viveglass.sdk.AudioStreamingFormat;
import com.htc.viveglass.sdk.ImageQuality;
import com.htc.viveglass.sdk.Microphone;
import com.htc.viveglass.sdk.Permission;
import com.htc.viveglass.sdk.PermissionResult;
import com.htc.viveglass.sdk.VideoQuality;
import com.htc.viveglass.sdk.VideoStreamingFormat;

import java.util.Locale;

/**
 * Entry point for talking to VIVE Glass. Methods returning int hand back an error code, per their
 * docs. Connection changes arrive through the callback passed to connect.
 */
public interface ViveGlassClient {
    /**
     * Invoke {@code connect} to request VIVE Glass connection.
     *
     * @param callback - the connection status callback
     */
    void connect(ViveGlassClientCallback callback);

    /**
     * Invoke {@code disconnect} to terminate the connection.
     */
    void disconnect();

    /**
     * Check if the VIVE Glass is connected.
     *
     * @return {@code true} if VIVE Glass is connected.
     */
    boolean isConnected();

    /**
     * Get the preferred language of the user.
     *
     * @return An instance of Locale
     */
    Locale getUserPreferredLocale();

    /**
     * Check if a permission is granted by user or not.
     *
     * @param permission The requested permission
     * @return {@link  PermissionResult}
     */
    PermissionResult checkPermission(Permission permission);

    /**
     * Request a permission (if it is not granted).
     *
     * @param activity - The activity used to launch permission request activity
     * @param permission - The requested permission
     */
    void requestPermission(Activity activity, Permission permission);

    /**
     * Speak the text string.
     *
     * @param text The text string
     * @param locale The text string language
     * @return error code
     */
    int speakText(String text, Locale locale);

    /**
     * Capture a still image.
     *
     * @param quality The expect image quality
     * @return error code
     */
    int captureImage(ImageQuality quality);

    /**
     * Start a video streaming from VIVE Glass.
     *
     * @param format The expect video quality
     * @param audioFormat The expect audio format
     * @param videoCallback The callback used to receive the video data
     * @param audioCallback The callback used to receive the audio data
     * @param streamingEventCallback The callback used to receive the event
     * @return error code
     */
    int startVideoStreaming(VideoStreamingFormat format, AudioStreamingFormat audioFormat,
            StreamingBufferCallback videoCallback, StreamingBufferCallback audioCallback,
            StreamingEventCallback streamingEventCallback);

    /**
     * Start a video streaming from VIVE Glass. {@link #startVideoStreaming(VideoStreamingFormat format,
     * AudioStreamingFormat audioFormat, StreamingBufferCallback videoCallback,
     * StreamingBufferCallback audioCallback, StreamingEventCallback streamingEventCallback)} is
     * recommended.
     *
     * @param quality The expect video quality
     * @param audioFormat The expect audio format
     * @param videoCallback The callback used to receive the video data
     * @param audioCallback The callback used to receive the audio data
     * @param streamingEventCallback The callback used to receive the event
     * @return error code
     * @deprecated
     */
    @Deprecated
    int startVideoStreaming(VideoQuality quality, AudioStreamingFormat audioFormat,
            StreamingBufferCallback videoCallback, StreamingBufferCallback audioCallback,
            StreamingEventCallback streamingEventCallback);

    /**
     * Start a video streaming from VIVE Glass.
     *
     * @param format The expect video quality
     * @param videoCallback The callback used to receive the video data
     * @param streamingEventCallback The callback used to receive the event
     * @return error code
     */
    int startVideoStreaming(VideoStreamingFormat format, StreamingBufferCallback videoCallback,
            StreamingEventCallback streamingEventCallback);

    /**
     * Start a video streaming from VIVE Glass. {@link #startVideoStreaming(VideoStreamingFormat format,
     * AudioStreamingFormat audioFormat, StreamingBufferCallback videoCallback,
     * StreamingBufferCallback audioCallback, StreamingEventCallback streamingEventCallback)} is
     * recommended.
     *
     * @param quality The expect video quality
     * @param videoCallback The callback used to receive the video data
     * @param audioCallback The callback used to receive the audio data
     * @param streamingEventCallback The callback used to receive the event
     * @return error code
     * @deprecated
     */
    @Deprecated
    int startVideoStreaming(VideoQuality quality, StreamingBufferCallback videoCallback,
            StreamingBufferCallback audioCallback, StreamingEventCallback streamingEventCallback);

    /**
     * Start a speech to text request.
     *
     * @param autoLanguageDetection Whether the language is detected automatically.
     * @return error code.
     */
    int startTranscription(boolean autoLanguageDetection);

    /**
     * Stop the current speech to text request.
     */
    void stopTranscription();


    /**
     * Reports video streaming state whichever startVideoStreaming overload began it.
     */
    boolean isVideoStreaming();

    /**
     * Takes no arguments, so the same call ends a stream begun by any startVideoStreaming
     * overload, deprecated or not.
     */
    void stopVideoStreaming();

    /**
     * Start a audio streaming from VIVE Glass.
     *
     * @param format The expect streaming format
     * @param bufferCallback The callback used to receive the audio data
     * @param eventCallback The call-back function used to receive the streaming events
     * @return error code
     */
    int startAudioStreaming(AudioStreamingFormat format, StreamingBufferCallback bufferCallback,
            StreamingEventCallback eventCallback);

    /**
     * Start a audio streaming from VIVE Glass. {@link #startAudioStreaming(AudioStreamingFormat format,
     * StreamingBufferCallback bufferCallback, StreamingEventCallback eventCallback)} is
     * recommended.
     *
     * @param microphone The expect microphone
     * @param sampleRate The expect sample rate
     * @param bitRate The expect bit rate
     * @param channel The expect audio channel
     * @param bufferCallback The callback used to receive the audio data
     * @param eventCallback The call-back function used to receive the streaming events
     * @return error code
     * @deprecated
     */
    @Deprecated
    int startAudioStreaming(Microphone microphone, int sampleRate, int bitRate,
            AudioChannel channel, StreamingBufferCallback bufferCallback,
            StreamingEventCallback eventCallback);

    /**
     * Reports audio streaming state whichever startAudioStreaming overload began it.
     */
    boolean isAudioStreaming();

    /**
     * Takes no arguments, so the same call ends a stream begun by either startAudioStreaming
     * overload.
     */
    void stopAudioStreaming();
}

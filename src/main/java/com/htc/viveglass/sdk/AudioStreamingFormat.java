/*
 * Holds an immutable set of audio capture settings and corrects out-of-range values before a
 * stream starts. Both public validate methods share one check: a bitrate outside 16000 to 96000
 * becomes 32000, and a sample rate not in the supported list becomes the default for the stream
 * type, 16000 for audio-only or 44100 for video. microphone and audioChannel pass through
 * unchecked.
 */
package com.htc.viveglass.sdk;

public class AudioStreamingFormat {

    private static final String TAG = "AudioStreamingFormat";

    // Audio encoding constants
    public static final int MIN_BITRATE = 16000;
    public static final int MAX_BITRATE = 96000;
    public static final int DEFAULT_BITRATE = 32000;

    // Supported sample rates (Hz)
    public static final int[] SUPPORTED_SAMPLE_RATES = {8000, 16000, 24000, 44100, 48000};
    public static final int DEFAULT_SAMPLE_RATE_VIDEO = 44100;
    public static final int DEFAULT_SAMPLE_RATE_AUDIO = 16000;


    /** The microphone to capture audio. */
    public final Microphone microphone;

    /** Encoder bit rate in bits/sec (16,000 to 96,000). */
    public final int bitrate;

    /** Sample rate in Hz (8k, 16kHz, 24k, 44.1k, 48k). */
    public final int sampleRate;

    /** Audio channel configuration (mono or stereo). */
    public final AudioChannel audioChannel;

    public AudioStreamingFormat(Microphone microphone, int bitrate, int sampleRate, AudioChannel audioChannel) {
        this.microphone = microphone;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.audioChannel = audioChannel;
    }

    public AudioStreamingFormat validateForAudioStream() {
        return validate(DEFAULT_SAMPLE_RATE_AUDIO);
    }

    public AudioStreamingFormat validateForVideoStream() {
        return validate(DEFAULT_SAMPLE_RATE_VIDEO);
    }

    /**
     * Returns this when both values pass and a new object otherwise, so callers must use the
     * return value. With bitrate 128000 and sampleRate 22050, validateForVideoStream yields 32000
     * and 44100.
     */
    private AudioStreamingFormat validate(int defaultSampleRate) {
        int validBitrate = bitrate;
        int validSampleRate = sampleRate;
        boolean needsRecreation = false;

        // Validate bitrate
        if (bitrate < MIN_BITRATE || bitrate > MAX_BITRATE) {
            Log.w(TAG, "Invalid audio bitrate: " + bitrate + ", using default: " + DEFAULT_BITRATE);
            validBitrate = DEFAULT_BITRATE;
            needsRecreation = true;
        }

        // Validate sample rate
        boolean sampleRateValid = false;
        // Only an exact match passes; 44000, for example, falls back to the default.
        for (int rate : SUPPORTED_SAMPLE_RATES) {
            if (sampleRate == rate) {
                sampleRateValid = true;
                break;
            }
        }
        if (!sampleRateValid) {
            Log.w(TAG, "Invalid audio sampleRate: " + sampleRate + ", using default: " + defaultSampleRate);
            validSampleRate = defaultSampleRate;
            needsRecreation = true;
        }

        return needsRecreation
                ? new AudioStreamingFormat(microphone, validBitrate, validSampleRate, audioChannel)
                : this;
    }

}

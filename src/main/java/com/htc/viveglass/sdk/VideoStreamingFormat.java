package com.htc.viveglass.sdk;

public class VideoStreamingFormat {

    public static final String TYPE_H264 = "h264";

    /** Video codec name sent to the glasses, e.g. {@link #TYPE_H264}. */
    public final String type;

    /** Frame width in pixels. */
    public final int width;

    /** Frame height in pixels. */
    public final int height;

    /** Encoder bit rate in bits/sec. */
    public final int bitrate;

    /** Frames per second. */
    public final int frameRate;

    public VideoStreamingFormat(String type, int width, int height, int bitrate, int frameRate) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }
}

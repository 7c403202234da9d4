/*
 * Fixed video presets, each holding size, bit rate and frame rate, that toStreamingFormat turns
 * into a VideoStreamingFormat. Through a Parcel only the ordinal travels; the preset numbers come
 * back from the constant itself.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Video presets of the deprecated streaming calls; {@link #toStreamingFormat()} gives the format. */
public enum VideoQuality implements Parcelable
{
    /**
     * 1280x720 pixels at 2,000,000 bits/s, that is 2 Mbit/s, and 30 frames/s.
     */
    DEFAULT(1280, 720, 2000000, 30);

    private final int width;
    private final int height;
    private final int bitrate;
    private final int frameRate;

    VideoQuality(int width, int height, int bitrate, int frameRate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }

    public VideoStreamingFormat toStreamingFormat() {
        // The codec is always H.264, and each call builds a new object: DEFAULT gives ("h264",
        // 1280, 720, 2000000, 30).
        return new VideoStreamingFormat(VideoStreamingFormat.TYPE_H264, width, height, bitrate, frameRate);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoQuality> CREATOR = new Creator<VideoQuality>() {
        @Override
        public VideoQuality createFromParcel(Parcel in) {
            // With DEFAULT the only constant, only 0 decodes; any other int throws
            // ArrayIndexOutOfBoundsException.
            return VideoQuality.values()[in.readInt()];
        }

        @Override
        public VideoQuality[] newArray(int size) {
            return new VideoQuality[size];
        }
    };
}

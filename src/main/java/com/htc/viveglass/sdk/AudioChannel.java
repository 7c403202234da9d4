/*
 * Lists the audio channel layouts, pairing each channel count with a description, and makes them
 * Parcelable. writeToParcel writes only the constant's name and CREATOR reads it back with
 * valueOf, so the parcel form depends on the constant names.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum AudioChannel implements Parcelable {

    MONO(1, "mono channel, 1 audio channel for output"),
    STEREO(2, "stereo channels, 2 audio channel for output");

    private int state;
    private String description;

    private AudioChannel(int state, String description) {
        this.state = state;
        this.description = description;
    }

    /**
     * The channel count: 1 for MONO, 2 for STEREO.
     */
    public int getState() {
        return this.state;
    }

    public String getDescription() {
        return this.description;
    }

    public static final Parcelable.Creator<AudioChannel> CREATOR = new Parcelable.Creator<AudioChannel>() {
        @Override
        public AudioChannel createFromParcel(Parcel source) {
            // valueOf throws IllegalArgumentException for a name matching no constant and
            // NullPointerException for null.
            return AudioChannel.valueOf(source.readString());
        }

        @Override
        public AudioChannel[] newArray(int size) {
            return new AudioChannel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }


}

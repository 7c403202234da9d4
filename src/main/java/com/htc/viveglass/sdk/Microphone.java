/*
 * Names the two microphone choices, each with a number and a text. It crosses a Parcel by constant
 * name only.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum Microphone implements Parcelable {
    MIC_DIRECTION_TOWARD_USER(1, "use toward user microphone"),
    MIC_DIRECTION_SURROUNDING(2, "use surrounding microphone");

    /**
     * The number and the description are never parceled. The receiver gets them from its own copy
     * of the constant.
     */
    private int state;
    private String description;

    Microphone(int state, String description) {
        this.state = state;
        this.description = description;
    }

    public int getState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing name() means renaming a constant breaks reading on any peer that still expects
        // the old name.
        dest.writeString(name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Microphone> CREATOR = new Parcelable.Creator<Microphone>() {
        public Microphone createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // if the string read is null.
            return Microphone.valueOf(in.readString());
        }

        public Microphone[] newArray(int size) {
            return new Microphone[size];
        }
    };
}

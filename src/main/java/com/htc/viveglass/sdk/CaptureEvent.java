/*
 * Outcome of an image capture that can cross a Parcel as a single int holding its ordinal.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Result of an image capture. */
public enum CaptureEvent implements Parcelable
{
    SUCCESS,
    ERROR,
    ERROR_RESOURCE_CONFLICT;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so the writer and the reader must share the same constant
        // order: ERROR goes out as 1 and comes back as values()[1].
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CaptureEvent> CREATOR = new Creator<CaptureEvent>() {
        @Override
        public CaptureEvent createFromParcel(Parcel in) {
            // An int outside 0..2 throws ArrayIndexOutOfBoundsException here.
            return CaptureEvent.values()[in.readInt()];
        }

        @Override
        public CaptureEvent[] newArray(int size) {
            return new CaptureEvent[size];
        }
    };
}

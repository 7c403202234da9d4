/*
 * Outcome of speaking a text, carried through a Parcel as its ordinal.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Result of speaking a text. */
public enum SynthesisEvent implements Parcelable
{
    SUCCESS,
    ERROR,
    ERROR_RESOURCE_CONFLICT;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so both ends must list SUCCESS, ERROR and
        // ERROR_RESOURCE_CONFLICT in this order; ERROR_RESOURCE_CONFLICT goes out as 2.
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SynthesisEvent> CREATOR = new Creator<SynthesisEvent>() {
        @Override
        public SynthesisEvent createFromParcel(Parcel in) {
            // An int outside 0..2 throws ArrayIndexOutOfBoundsException.
            return SynthesisEvent.values()[in.readInt()];
        }

        @Override
        public SynthesisEvent[] newArray(int size) {
            return new SynthesisEvent[size];
        }
    };
}

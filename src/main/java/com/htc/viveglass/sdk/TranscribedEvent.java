/*
 * Outcome of a speech-to-text request, carried through a Parcel as its ordinal.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Result of a speech to text request; SUCCESS comes with the text. */
public enum TranscribedEvent implements Parcelable
{
    SUCCESS,
    ERROR,
    ERROR_RESOURCE_CONFLICT;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written: SUCCESS is 0, ERROR 1 and ERROR_RESOURCE_CONFLICT 2, so
        // inserting a constant in the middle shifts every later value.
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TranscribedEvent> CREATOR = new Creator<TranscribedEvent>() {
        @Override
        public TranscribedEvent createFromParcel(Parcel in) {
            // values()[in.readInt()] maps 2 back to ERROR_RESOURCE_CONFLICT; an int outside 0..2
            // throws ArrayIndexOutOfBoundsException.
            return TranscribedEvent.values()[in.readInt()];
        }

        @Override
        public TranscribedEvent[] newArray(int size) {
            return new TranscribedEvent[size];
        }
    };
}

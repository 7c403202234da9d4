/*
 * Keys on the glasses, sent through a Parcel as their ordinal.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Keys on the glasses reported through onKeyEvent. */
public enum KeyEvent implements Parcelable
{
    AIBUTTON;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // With AIBUTTON the only constant, the written value is always 0.
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<KeyEvent> CREATOR = new Creator<KeyEvent>() {
        @Override
        public KeyEvent createFromParcel(Parcel in) {
            // Any int other than 0 throws ArrayIndexOutOfBoundsException, since values() has one
            // element.
            return KeyEvent.values()[in.readInt()];
        }

        @Override
        public KeyEvent[] newArray(int size) {
            return new KeyEvent[size];
        }
    };
}

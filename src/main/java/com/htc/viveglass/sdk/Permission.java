/*
 * Glasses permissions an app can check or request, carried through a Parcel as their ordinal.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Glasses permissions an app asks the host app for. */
public enum Permission implements Parcelable
{
    CAMERA,
    MICROPHONE;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CAMERA is written as 0 and MICROPHONE as 1; reordering the constants would swap them for
        // a reader built with the old order.
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Permission> CREATOR = new Creator<Permission>() {
        @Override
        public Permission createFromParcel(Parcel in) {
            // An int other than 0 or 1 throws ArrayIndexOutOfBoundsException.
            return Permission.values()[in.readInt()];
        }

        @Override
        public Permission[] newArray(int size) {
            return new Permission[size];
        }
    };
}

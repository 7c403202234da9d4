package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Requested quality of a captured image; the glasses take the photo at their own setting. */
public enum ImageQuality implements Parcelable
{
    DEFAULT;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageQuality> CREATOR = new Creator<ImageQuality>() {
        @Override
        public ImageQuality createFromParcel(Parcel in) {
            return ImageQuality.values()[in.readInt()];
        }

        @Override
        public ImageQuality[] newArray(int size) {
            return new ImageQuality[size];
        }
    };
}

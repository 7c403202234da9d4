/*
 * Carries a byte array and a separate length field through a Parcel. A null array is kept distinct
 * from an empty one by writing -1 in place of its size.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ImagePayload implements Parcelable {
    /**
     * This field is parceled on its own and never checked against byteArray.length.
     */
    public int length;
    public byte[] byteArray;

    public ImagePayload(int length, byte[] byteArray) {
        this.length = length;
        this.byteArray = byteArray;
    }

    // Parcelable implementation
    protected ImagePayload(Parcel in) {
        length = in.readInt();
        int byteArrayLength = in.readInt();
        // -1 stands for a null array; 0 for an empty one, whose length word follows
        if (byteArrayLength >= 0) {
            byteArray = new byte[byteArrayLength];
            // Parcel's byte array format stores its own length as well. readByteArray throws if
            // that length differs from the array allocated here, so the two size words must agree.
            in.readByteArray(byteArray);
        }
    }

    public static final Creator<ImagePayload> CREATOR = new Creator<ImagePayload>() {
        @Override
        public ImagePayload createFromParcel(Parcel in) {
            return new ImagePayload(in);
        }

        @Override
        public ImagePayload[] newArray(int size) {
            return new ImagePayload[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(length);
        if (byteArray != null) {
            dest.writeInt(byteArray.length);
            dest.writeByteArray(byteArray);
        } else {
            // No array data follows, so the reader leaves byteArray null.
            dest.writeInt(-1);
        }
    }
}

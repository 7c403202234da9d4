/*
 * Two permission outcomes, passed through a Parcel by their constant name.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum PermissionResult implements Parcelable
{
    GRANT("GRANT"),
    DENIED("DENIED"),
    ;

    private String name;

    PermissionResult(String name){
        this.name = name;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // This writes Enum.name(), not the name field, although both hold the same text for each
        // constant.
        dest.writeString(name());
    }

    public static final Parcelable.Creator<PermissionResult> CREATOR = new Parcelable.Creator<PermissionResult>() {
        public PermissionResult createFromParcel(Parcel in) {
            // A name that matches no constant makes valueOf throw IllegalArgumentException.
            return PermissionResult.valueOf(in.readString());
        }

        public PermissionResult[] newArray(int size) {
            return new PermissionResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}

/*
 * Holds identifying strings of the connected glasses, such as serial number, ROM version, model
 * and radio addresses, and carries them across a Parcel. The Parcel constructor and writeToParcel
 * handle the nine fields in the same fixed order, which is the whole wire format. The fields are
 * public and mutable, so a receiver can change a copy after it is read.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Information about the connected glasses. */
public class DeviceInfo implements Parcelable {
    public String buildTaskId;
    public String cid;
    public String mid;
    public String sn;
    public String romVersion;
    public String model;
    public String btAddress;
    public String wifiAddress;
    public String colorId;

    public DeviceInfo(String buildTaskId, String cid, String mid, String sn, String romVersion,
            String model, String btAddress, String wifiAddress, String colorId) {
        this.buildTaskId = buildTaskId;
        this.cid = cid;
        this.mid = mid;
        this.sn = sn;
        this.romVersion = romVersion;
        this.model = model;
        this.btAddress = btAddress;
        this.wifiAddress = wifiAddress;
        this.colorId = colorId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; swapping two lines here or
     * there would put, for example, the serial number into cid without any error.
     */
    protected DeviceInfo(Parcel in) {
        buildTaskId = in.readString();
        cid = in.readString();
        mid = in.readString();
        sn = in.readString();
        romVersion = in.readString();
        model = in.readString();
        btAddress = in.readString();
        wifiAddress = in.readString();
        colorId = in.readString();
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, and readString gives null back, so unset fields survive
        // the round trip.
        dest.writeString(buildTaskId);
        dest.writeString(cid);
        dest.writeString(mid);
        dest.writeString(sn);
        dest.writeString(romVersion);
        dest.writeString(model);
        dest.writeString(btAddress);
        dest.writeString(wifiAddress);
        dest.writeString(colorId);
    }
}

/*
 * Carries the offset, size, timestamp and flags of one media frame across a Parcel, in the same
 * layout as MediaCodec.BufferInfo.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Describes one media frame, the fields of MediaCodec.BufferInfo. */
public class FrameInfo implements Parcelable {
    public int offset;
    public int size;
    public long presentationTimeUs;
    public int flags;

    public FrameInfo(int offset, int size, long presentationTimeUs, int flags) {
        this.offset = offset;
        this.size = size;
        this.presentationTimeUs = presentationTimeUs;
        this.flags = flags;
    }

    /**
     * Reads int, int, long, int in the order writeToParcel writes them; a mismatch would shift
     * every later field.
     */
    protected FrameInfo(Parcel in) {
        offset = in.readInt();
        size = in.readInt();
        // The timestamp is a long in microseconds, so it takes a readLong, not a readInt.
        presentationTimeUs = in.readLong();
        flags = in.readInt();
    }

    public static final Creator<FrameInfo> CREATOR = new Creator<FrameInfo>() {
        @Override
        public FrameInfo createFromParcel(Parcel in) {
            return new FrameInfo(in);
        }

        @Override
        public FrameInfo[] newArray(int size) {
            return new FrameInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(offset);
        dest.writeInt(size);
        dest.writeLong(presentationTimeUs);
        // this.flags is needed because the parameter named flags hides the field; without it the
        // parcel flags would be written instead of the frame flags.
        dest.writeInt(this.flags);
    }
}

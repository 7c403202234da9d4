package com.htc.viveglass.sdk;

import android.media.MediaCodec;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

class MediaPayload implements Parcelable {
    public final byte[] encodedBuffer;
    public final int size;
    public final long presentationTimeUs;
    public final int flags;
    public final boolean isConfig;

    static String TAG = "MediaPayload";

    public MediaPayload(ByteBuffer originalBuffer, MediaCodec.BufferInfo bufferInfo, boolean isConfig) {
        // Duplicate the buffer so the original buffer's position is left untouched
        ByteBuffer duplicateBuffer = originalBuffer.duplicate();
        byte[] encodedData = new byte[bufferInfo.size];
        duplicateBuffer.get(encodedData);
        
        this.encodedBuffer = encodedData;
        this.size = bufferInfo.size;
        this.presentationTimeUs = bufferInfo.presentationTimeUs;
        this.flags = bufferInfo.flags;
        this.isConfig = isConfig;
    }

    protected MediaPayload(Parcel in) {
        size = in.readInt();
        presentationTimeUs = in.readLong();
        flags = in.readInt();
        isConfig = in.readByte() != 0;
        
        int bufferSize = in.readInt();
        encodedBuffer = new byte[bufferSize];
        in.readByteArray(encodedBuffer);
    }

    public static final Creator<MediaPayload> CREATOR = new Creator<MediaPayload>() {
        @Override
        public MediaPayload createFromParcel(Parcel in) {
            return new MediaPayload(in);
        }

        @Override
        public MediaPayload[] newArray(int size) {
            return new MediaPayload[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size);
        dest.writeLong(presentationTimeUs);
        dest.writeInt(this.flags);
        dest.writeByte((byte) (isConfig ? 1 : 0));
        dest.writeInt(encodedBuffer.length);
        dest.writeByteArray(encodedBuffer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Serializes this MediaPayload into a byte array.
     * Uses the Parcelable interface to convert the object to a byte array.
     *
     * @return byte array containing the serialized payload
     */
    public byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();
        this.writeToParcel(parcel, 0);  // Use flags=0
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        Log.d(TAG, "Payload serialized to byte array. Total size: " + bytes.length);
        return bytes;
    }
    
    /**
     * Creates a MediaPayload instance from a byte array.
     * Uses the Parcelable interface to reconstruct the object from a byte array.
     *
     * @param byteArray The byte array containing the serialized payload
     * @return A reconstructed MediaPayload instance
     */
    public static MediaPayload fromByteArray(byte[] byteArray) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(byteArray, 0, byteArray.length);
        parcel.setDataPosition(0);
        MediaPayload payload = MediaPayload.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        Log.d(TAG, "Payload restored from byte array. Audio data size: " + payload.size);
        return payload;
    }
}

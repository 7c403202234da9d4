/*
 * Streaming state events, each with an event-name string. They are sent through a Parcel by their
 * ordinal position.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum StreamingEvent implements Parcelable
{
    STARTED("on_play_start"),
    STOPPED("on_play_end"),
    ERROR_RESOURCE_CONFLICT("on_resource_conflict"),
    GLASS_OVERHEATING("on_glasses_overheating"),
    BATTERY_LOW("on_battery_low"),
    ERROR("on_error");

    /**
     * The event-name string is never parceled. Only the ordinal crosses the Parcel.
     */
    final private String event_name;

    StreamingEvent(String event_name) {
        this.event_name = event_name;
    }

    public String getEventName(){
        return event_name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing ordinal() ties the wire value to declaration order, so inserting or reordering
        // constants changes what a peer decodes. For example, ERROR is 5.
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StreamingEvent> CREATOR = new Creator<StreamingEvent>() {
        @Override
        public StreamingEvent createFromParcel(Parcel in) {
            // An integer outside 0 to 5 makes the array lookup throw
            // ArrayIndexOutOfBoundsException.
            return StreamingEvent.values()[in.readInt()];
        }

        @Override
        public StreamingEvent[] newArray(int size) {
            return new StreamingEvent[size];
        }
    };
}

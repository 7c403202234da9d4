/*
 * Connection states sent to client callbacks, each carrying a name string equal to its constant
 * name and parcelled by ordinal.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum ConnectionState implements Parcelable {
  DISCONNECTED("DISCONNECTED"),
  CONNECTING("CONNECTING"),
  CONNECTED("CONNECTED"),
  ERROR("ERROR"),
  ERROR_UNREGISTER_APP("ERROR_UNREGISTER_APP"),
  ERROR_UNSUPPORTED_ROM_VERSION("ERROR_UNSUPPORTED_ROM_VERSION");

  private final String event_name;
  ConnectionState(String event_name) {
    this.event_name = event_name;
  }

  public String getEventName() {
    return event_name;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The ordinal is written, so sender and receiver must list the constants in the same order;
    // inserting one shifts every later value.
    dest.writeInt(this.ordinal());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ConnectionState> CREATOR = new Creator<ConnectionState>() {
    @Override
    public ConnectionState createFromParcel(Parcel in) {
      // An int outside 0 to 5 throws ArrayIndexOutOfBoundsException.
      return values()[in.readInt()];
    }

    @Override
    public ConnectionState[] newArray(int size) {
      return new ConnectionState[size];
    }
  };
}

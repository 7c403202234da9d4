/*
 * Events reported about the glasses, each holding an event name string and a description,
 * parcelled by constant name.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An enum representing different events that can occur on the glass.
 */
public enum GlassEvent implements Parcelable {
  PUT_ON_VR_DEVICE("com.htc.intent.action.PUT_ON"),
  TAKE_OFF_VR_DEVICE("com.htc.intent.action.TAKE_OFF"),
  LOW_BATTERY("the Glasses battery level is low.");

  private String event_name;
  private String description;

  /**
   * All three constants use this constructor, so getDescription returns an empty string for each
   * of them.
   */
  GlassEvent(String event_name) {
    this.event_name = event_name;
    this.description = "";
  }

  GlassEvent(String event_name, String description) {
    this.event_name = event_name;
    this.description = description;
  }

  public String getEventName() {
    return this.event_name;
  }

  String getDescription() {
    return this.description;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The constant name, not event_name, goes into the parcel; createFromParcel maps it back with
    // valueOf, which throws IllegalArgumentException for a name this enum lacks, so both ends must
    // use the same constant names.
    dest.writeString(this.name());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<GlassEvent> CREATOR = new Creator<GlassEvent>() {
    @Override
    public GlassEvent createFromParcel(Parcel in) {
      return GlassEvent.valueOf(in.readString());
    }

    @Override
    public GlassEvent[] newArray(int size) {
      return new GlassEvent[size];
    }
  };
}

/*
 * Carries one lobby game between components as a Parcelable, writing and reading its six fields in
 * one fixed order.
 */
package com.lannoria.slidingmenu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One game of the lobby: a game that this app runs (gameId), or an app of its own (packageName and
 * apkUrl).
 */
public class SlidingItem implements Parcelable {
    public int gameId;
    public String name;
    public String iconUrl;
    public String packageName;
    public String apkUrl;
    public boolean recommend;

    public SlidingItem() {
    }

    /**
     * Fields are read in exactly writeToParcel's order, so a new field must go in the same place
     * in both.
     */
    private SlidingItem(Parcel in) {
        gameId = in.readInt();
        name = in.readString();
        iconUrl = in.readString();
        packageName = in.readString();
        apkUrl = in.readString();
        recommend = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gameId);
        dest.writeString(name);
        dest.writeString(iconUrl);
        dest.writeString(packageName);
        dest.writeString(apkUrl);
        // The boolean travels as an int, 1 for true and 0 for false, and only 1 reads back as
        // true.
        dest.writeInt(recommend ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SlidingItem> CREATOR = new Creator<SlidingItem>() {
        @Override
        public SlidingItem createFromParcel(Parcel in) {
            return new SlidingItem(in);
        }

        @Override
        public SlidingItem[] newArray(int size) {
            return new SlidingItem[size];
        }
    };
}

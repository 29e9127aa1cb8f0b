/*
 * A playlist track that travels between components as a Parcelable. Its four strings are written
 * and read in a fixed order. Equality uses only location and title, which AudioService relies on
 * when it finds a track in a playlist and the track after it.
 */
package com.ixlerel.dev30189.app171521;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title, description, location (a path or URL) and track type.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    public String location;
    public String type;

    public AudioItem(String title, String description, String location, String type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        // The reads must follow writeToParcel's order, since the parcel holds the four strings
        // unlabelled.
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Description and type are ignored, so two tracks with the same title and location count
        // as the same track in contains and indexOf.
        return java.util.Objects.equals(location, other.location) && java.util.Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal items hash alike.
        return java.util.Objects.hash(location, title);
    }
}

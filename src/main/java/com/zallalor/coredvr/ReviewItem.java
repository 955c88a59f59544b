/*
 * Plain holder of one review entry's seven values, with getters and setters. Parcel transfer goes
 * through writeToParcel on the sending side and CREATOR with the protected constructor on the
 * receiving side.
 */
package com.zallalor.coredvr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One review history entry that can travel through a Parcel; the read order in the Parcel
 * constructor must match the write order in writeToParcel.
 */
public class ReviewItem implements Parcelable {
    private int position;
    private long time;
    private int index;
    private String datetime;
    private int duration;
    private long target;
    private String filename;

    /**
     * Numbers start at 0 and strings at null until the setters run.
     */
    public ReviewItem() {
    }

    /**
     * Reads int, long, int, String, int, long, String in the order writeToParcel wrote them;
     * adding a field in only one of the two places makes every later field read the wrong bytes.
     */
    protected ReviewItem(Parcel in) {
        position = in.readInt();
        time = in.readLong();
        index = in.readInt();
        // readString returns null when null was written, so datetime and filename can arrive as
        // null.
        datetime = in.readString();
        duration = in.readInt();
        target = in.readLong();
        filename = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeLong(time);
        dest.writeInt(index);
        dest.writeString(datetime);
        dest.writeInt(duration);
        dest.writeLong(target);
        dest.writeString(filename);
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getTarget() {
        return target;
    }

    public void setTarget(long target) {
        this.target = target;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * The Parcel machinery finds this field by its exact name, CREATOR, so it must stay public,
     * static and named as is.
     */
    public static final Creator<ReviewItem> CREATOR = new Creator<ReviewItem>() {
        @Override
        public ReviewItem createFromParcel(Parcel in) {
            return new ReviewItem(in);
        }

        @Override
        public ReviewItem[] newArray(int size) {
            // Returns an array of nulls; the Parcel code fills it with createFromParcel.
            return new ReviewItem[size];
        }
    };
}

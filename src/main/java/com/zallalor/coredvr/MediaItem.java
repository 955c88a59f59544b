/*
 * Describes one playback file, with its position, index, type bits, file name, date-time text and
 * lock flag, and travels through an Android Parcel. lock and unlock rename the file between
 * matching prefixes and can change type, while getLockName and getUnlockName only compute the
 * renamed text.
 */
package com.zallalor.coredvr;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

public class MediaItem implements Parcelable {
    private int position;
    private int index;
    private int type;
    private String name;
    private String datetime;
    private boolean isLock;

    public MediaItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both must change together.
     * The lock flag travels as one byte, where nonzero means locked.
     */
    protected MediaItem(Parcel in) {
        position = in.readInt();
        index = in.readInt();
        type = in.readInt();
        name = in.readString();
        datetime = in.readString();
        isLock = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(index);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(datetime);
        dest.writeByte((byte) (isLock ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        isLock = lock;
    }

    @Override
    public String toString() {
        return "MediaItem{" +
                "position=" + position +
                ", index=" + index +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", datetime='" + datetime + '\'' +
                ", isLock=" + isLock +
                '}';
    }

    /**
     * True when bit 0x8000 of type is set, so a type of 0x8003 counts as a picture and 0x4000 does
     * not.
     */
    public boolean isPicture() {
        return ((type & 0x8000) != 0);
    }

    /**
     * MOVI0012.avi becomes LOCK0012.avi, and MOV0012.avi becomes LOK0012.avi with type set to
     * 0x4000. Other names stay as they are, but the flag is still set. name must be non-null,
     * because Pattern.matches throws on null input.
     */
    public void lock() {
        if (Pattern.matches("MOVI[0-9]{4}.avi", name)) {
            name = name.replace("MOVI", "LOCK");
        } else if (Pattern.matches("MOV[0-9]{4}.avi", name)) {
            type = 0x4000;
            name = name.replace("MOV", "LOK");
        }
        isLock = true;
    }

    /**
     * LOCK0012.avi becomes MOVI0012.avi, and LOK0012.avi becomes MOV0012.avi with type reset to 0.
     * Other names only lose the flag.
     */
    public void unlock() {
        if (Pattern.matches("LOCK[0-9]{4}.avi", name)) {
            name = name.replace("LOCK", "MOVI");
        } else if (Pattern.matches("LOK[0-9]{4}.avi", name)) {
            type = 0;
            name = name.replace("LOK", "MOV");
        }
        isLock = false;
    }

    /**
     * Uses the same patterns as lock, but leaves name, type and the flag untouched. An unmatched
     * name comes back unchanged.
     */
    public String getLockName() {
        String lockName = name;
        if (Pattern.matches("MOVI[0-9]{4}.avi", name)) {
            lockName = name.replace("MOVI", "LOCK");
        } else if (Pattern.matches("MOV[0-9]{4}.avi", name)) {
            lockName = name.replace("MOV", "LOK");
        }
        return lockName;
    }

    public String getUnlockName() {
        String unlockName = name;
        if (Pattern.matches("LOCK[0-9]{4}.avi", name)) {
            unlockName = name.replace("LOCK", "MOVI");
        } else if (Pattern.matches("LOK[0-9]{4}.avi", name)) {
            unlockName = name.replace("LOK", "MOV");
        }
        return unlockName;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}

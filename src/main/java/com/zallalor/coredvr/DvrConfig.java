/*
 * Holds four device settings: a sync flag, a position number, and audio and GPS switches. It
 * carries them across processes as a Parcelable, so the Parcel constructor must read the fields in
 * exactly the order writeToParcel writes them.
 */
package com.zallalor.coredvr;

import android.os.Parcel;
import android.os.Parcelable;

public class DvrConfig implements Parcelable {
    private boolean isSync;
    private int position;
    private boolean isAudioEnable;
    private boolean isGpsEnable;

    /**
     * Reads byte, int, byte, byte in the same order writeToParcel writes them; reordering either
     * side makes every later field read the wrong bytes.
     */
    protected DvrConfig(Parcel in) {
        isSync = in.readByte() != 0;
        position = in.readInt();
        isAudioEnable = in.readByte() != 0;
        isGpsEnable = in.readByte() != 0;
    }

    public static final Creator<DvrConfig> CREATOR = new Creator<DvrConfig>() {
        @Override
        public DvrConfig createFromParcel(Parcel in) {
            return new DvrConfig(in);
        }

        @Override
        public DvrConfig[] newArray(int size) {
            return new DvrConfig[size];
        }
    };

    /**
     * A fresh config starts at position 0 with audio on and sync and GPS off; the Parcel
     * constructor replaces all four values.
     */
    public DvrConfig() {
        position = 0;
        isSync = false;
        isAudioEnable = true;
        isGpsEnable = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as one byte, 1 or 0, and the reader turns any non-zero byte back
        // into true.
        dest.writeByte((byte) (isSync ? 1 : 0));
        dest.writeInt(position);
        dest.writeByte((byte) (isAudioEnable ? 1 : 0));
        dest.writeByte((byte) (isGpsEnable ? 1 : 0));
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isAudioEnable() {
        return isAudioEnable;
    }

    public void setAudioEnable(boolean audioEnable) {
        isAudioEnable = audioEnable;
    }

    public boolean isGpsEnable() {
        return isGpsEnable;
    }

    public void setGpsEnable(boolean gpsEnable) {
        isGpsEnable = gpsEnable;
    }

    @Override
    public String toString() {
        return "DvrConfig{" +
                "isSync=" + isSync +
                ", position=" + position +
                ", isAudioEnable=" + isAudioEnable +
                ", isGpsEnable=" + isGpsEnable +
                '}';
    }
}

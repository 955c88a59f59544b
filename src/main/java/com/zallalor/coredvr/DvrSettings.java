/*
 * Carries four recorder settings (a sync flag, a record time, a brightness and a reverse flag)
 * between processes as a Parcelable, writing and reading them in one fixed order.
 */
package com.zallalor.coredvr;

import android.os.Parcel;
import android.os.Parcelable;

public class DvrSettings implements Parcelable {
    private boolean isSync;
    private int recordTime;
    private int brightness;
    private boolean isReverse;

    /**
     * Leaves every field at its Java default, false or 0.
     */
    public DvrSettings() {}

    /**
     * Must read in the order writeToParcel writes: byte, int, int, byte. A mismatch shifts
     * brightness and the reverse flag onto the wrong bytes.
     */
    protected DvrSettings(Parcel in) {
        isSync = in.readByte() != 0;
        recordTime = in.readInt();
        brightness = in.readInt();
        isReverse = in.readByte() != 0;
    }

    public static final Creator<DvrSettings> CREATOR = new Creator<DvrSettings>() {
        @Override
        public DvrSettings createFromParcel(Parcel in) {
            return new DvrSettings(in);
        }

        @Override
        public DvrSettings[] newArray(int size) {
            return new DvrSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean travels as a single byte of 1 or 0. The two ints go out as written, with no
        // range check on record time or brightness.
        dest.writeByte((byte) (isSync ? 1 : 0));
        dest.writeInt(recordTime);
        dest.writeInt(brightness);
        dest.writeByte((byte) (isReverse ? 1 : 0));
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public int getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(int recordTime) {
        this.recordTime = recordTime;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public boolean isReverse() {
        return isReverse;
    }

    public void setReverse(boolean reverse) {
        isReverse = reverse;
    }

    @Override
    public String toString() {
        return "DvrSettings{" +
                "isSync=" + isSync +
                ", recordTime=" + recordTime +
                ", brightness=" + brightness +
                ", isReverse=" + isReverse +
                '}';
    }
}

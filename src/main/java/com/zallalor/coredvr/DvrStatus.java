/*
 * A snapshot of a recorder's state (sync, card, recording, playback, position, audio, GPS and
 * weekday) that is passed between processes as a Parcelable. getCode() folds the flags into one
 * Code value by fixed priority. The Parcel constructor reads every field in exactly the order
 * writeToParcel writes them.
 */
package com.zallalor.coredvr;

import android.os.Parcel;
import android.os.Parcelable;

public class DvrStatus implements Parcelable {
    /**
     * 表示未知。
     */
    public static final int UNKNOWN = -1;
    /**
     * 周日
     */
    public static final int SUNDAY = 0;
    /**
     * 周一
     */
    public static final int MONDAY = 1;
    /**
     * 周二
     */
    public static final int TUESDAY = 2;
    /**
     * 周三
     */
    public static final int WEDNESDAY = 3;
    /**
     * 周四
     */
    public static final int THURSDAY = 4;
    /**
     * 周五
     */
    public static final int FRIDAY = 5;
    /**
     * 周六
     */
    public static final int SATURDAY = 6;

    /**
     * 前置。
     */
    public static final int POSITION_FRONT = 0;
    /**
     * 后置
     */
    public static final int POSITION_REAR = 1;

    /**
     * The eight flags below travel as one byte each, in this declaration order. isMulti and
     * isWifiConnected are carried but play no part in getCode().
     */
    private boolean isSync;
    private boolean isMulti;
    private boolean isTFExist;
    private boolean isTFError;
    private boolean isRecording;
    private boolean isSosRecording;
    private boolean isTFFull;
    private boolean isWifiConnected;

    /**
     * Expected to hold POSITION_FRONT or POSITION_REAR, though nothing here checks the value.
     */
    private int position;
    private boolean isAudioEnable;
    private boolean isGpsEnable;
    private boolean isPlayback;

    /**
     * Expected to hold a weekday from SUNDAY (0) to SATURDAY (6), or UNKNOWN (-1) until it is set.
     */
    private int week;

    protected DvrStatus(Parcel in) {
        // Every assignment here is overwritten by the reads that follow.
        position = 0;
        isAudioEnable = true;
        isGpsEnable = false;
        isPlayback = false;
        week = UNKNOWN;

        // The order must match writeToParcel exactly: eight flag bytes, position, three flag
        // bytes, then week. Any mismatch shifts every later field.
        isSync = in.readByte() != 0;
        isMulti = in.readByte() != 0;
        isTFExist = in.readByte() != 0;
        isTFError = in.readByte() != 0;
        isRecording = in.readByte() != 0;
        isSosRecording = in.readByte() != 0;
        isTFFull = in.readByte() != 0;
        isWifiConnected = in.readByte() != 0;

        position = in.readInt();
        isAudioEnable = in.readByte() != 0;
        isGpsEnable = in.readByte() != 0;
        isPlayback = in.readByte() != 0;

        week = in.readInt();
    }

    /**
     * Lets Parcel readers rebuild a DvrStatus through the Parcel constructor; newArray only
     * allocates an array of nulls.
     */
    public static final Creator<DvrStatus> CREATOR = new Creator<DvrStatus>() {
        @Override
        public DvrStatus createFromParcel(Parcel in) {
            return new DvrStatus(in);
        }

        @Override
        public DvrStatus[] newArray(int size) {
            return new DvrStatus[size];
        }
    };

    /**
     * A new status starts at the front position with audio on, GPS and playback off, week UNKNOWN,
     * and every other flag false.
     */
    public DvrStatus() {
        this.position = POSITION_FRONT;
        this.isAudioEnable = true;
        this.isGpsEnable = false;
        this.isPlayback = false;

        this.week = UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (isSync ? 1 : 0));
        dest.writeByte((byte) (isMulti ? 1 : 0));
        dest.writeByte((byte) (isTFExist ? 1 : 0));
        dest.writeByte((byte) (isTFError ? 1 : 0));
        dest.writeByte((byte) (isRecording ? 1 : 0));
        dest.writeByte((byte) (isSosRecording ? 1 : 0));
        dest.writeByte((byte) (isTFFull ? 1 : 0));
        dest.writeByte((byte) (isWifiConnected ? 1 : 0));

        dest.writeInt(position);
        dest.writeByte((byte) (isAudioEnable ? 1 : 0));
        dest.writeByte((byte) (isGpsEnable ? 1 : 0));
        dest.writeByte((byte) (isPlayback ? 1 : 0));

        dest.writeInt(week);
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public boolean isMulti() {
        return isMulti;
    }

    public void setMulti(boolean multi) {
        isMulti = multi;
    }

    public boolean isTFExist() {
        return isTFExist;
    }

    public void setTFExist(boolean TFExist) {
        isTFExist = TFExist;
    }

    public boolean isTFError() {
        return isTFError;
    }

    public void setTFError(boolean TFError) {
        isTFError = TFError;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public boolean isSosRecording() {
        return isSosRecording;
    }

    public void setSosRecording(boolean sosRecording) {
        isSosRecording = sosRecording;
    }

    public boolean isTFFull() {
        return isTFFull;
    }

    public void setTFFull(boolean TFFull) {
        isTFFull = TFFull;
    }

    public boolean isWifiConnected() {
        return isWifiConnected;
    }

    public void setWifiConnected(boolean wifiConnected) {
        isWifiConnected = wifiConnected;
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

    public boolean isPlayback() {
        return isPlayback;
    }

    public void setPlayback(boolean playback) {
        isPlayback = playback;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    @Override
    public String toString() {
        return "DvrStatus{" +
                "isSync=" + isSync +
                ", isMulti=" + isMulti +
                ", isTFExist=" + isTFExist +
                ", isTFError=" + isTFError +
                ", isRecording=" + isRecording +
                ", isSosRecording=" + isSosRecording +
                ", isTFFull=" + isTFFull +
                ", isWifiConnected=" + isWifiConnected +
                ", position=" + position +
                ", isAudioEnable=" + isAudioEnable +
                ", isGpsEnable=" + isGpsEnable +
                ", isPlayback=" + isPlayback +
                ", week=" + week +
                '}';
    }

    /**
     * 具体的状态码。
     */
    public interface Code {
        /**
         * 断开（无状态）
         */
        int DISCONNECT = 0;
        /**
         * 录制关
         */
        int RECORD_OFF = DISCONNECT + 1;
        /**
         * 录制开
         */
        int RECORD_ON = RECORD_OFF + 1;
        /**
         * 录制SOS
         */
        int RECORD_SOS = RECORD_ON + 1;
        /**
         * TF满
         */
        int TF_FULL = RECORD_SOS + 1;
        /**
         * TF错误
         */
        int TF_ERROR = TF_FULL + 1;
        /**
         * TF消失
         */
        int TF_GONE = TF_ERROR + 1;
        /**
         * 正在播放
         */
        int PLAYBACK = TF_GONE + 1;
        /**
         * 未同步
         */
        int UNSYNC = PLAYBACK + 1;
    }

    /**
     * 获取状态代码。
     */
    public static int getCode(DvrStatus status) {
        // Chooses by fixed priority. A null status gives DISCONNECT (0) and an unsynced one gives
        // UNSYNC (8). Recording wins over every card state, so a synced status that is recording
        // with no card present still gives RECORD_ON (2) or RECORD_SOS (3).
        if (status != null) {
            if (status.isSync) {
                // The SOS flag counts only while recording is also set; isSosRecording with
                // isRecording false falls through to the card checks.
                if (status.isRecording) {
                    if (status.isSosRecording) {
                        return Code.RECORD_SOS;
                    } else {
                        return Code.RECORD_ON;
                    }
                } else {
                    // Without recording, a missing card gives TF_GONE (6). Otherwise full beats
                    // error, which beats playback, so a card flagged both full and in error
                    // reports TF_FULL (4), and an idle healthy card gives RECORD_OFF (1).
                    if (status.isTFExist) {
                        if (status.isTFFull) {
                            return Code.TF_FULL;
                        } else if (status.isTFError) {
                            return Code.TF_ERROR;
                        } else if (status.isPlayback) {
                            return Code.PLAYBACK;
                        } else {
                            return Code.RECORD_OFF;
                        }
                    } else {
                        return Code.TF_GONE;
                    }
                }
            } else {
                return Code.UNSYNC;
            }
        } else {
            return Code.DISCONNECT;
        }
    }
}

/*
 * Carries out each DVR operation as one command sent through cmdAny: it picks an ID from Cmd and
 * packs the argument into one int, plus a byte array for paths. Instances come only from create,
 * which starts a DvrThread, builds the MyDvr on that thread's prepared looper and blocks until it
 * exists. release, run on that thread, quits its looper so the thread can clear its reference and
 * end.
 */
package com.zallalor.coredvr;

import android.os.Looper;

import com.zallalor.coredvr.callback.IDvrListener;

/**
 * DVR implementation that sends its operations to the device as commands
 * through {@link #cmdAny(int, int, byte[])}.
 */
public class MyDvr extends AbstractDvr {

    private static final String TAG = "MyDvr";

    /**
     * 是否输出DEBUG信息。默认为<code>false</code>。
     */
    private static final boolean DEBUG = false;

    /**
     * 在独立的Looper线程中创建MyDvr实例，结果为{@code IDvr}，
     * 需要手动释放{@link #destroy()}。
     *
     * @return IDvr对象
     */
    public static IDvr create() {
        // getHandler blocks until run on the new thread has built the instance, so the returned
        // object is ready to use.
        MyDvr.DvrThread thread = new MyDvr.DvrThread(null);
        // Start running the thread.
        thread.start();
        return thread.getHandler();
    }

    /**
     * 在独立的Looper线程中创建MyDvr实例，结果为{@code IDvr}，
     * 需要手动释放{@link #destroy()}。
     *
     * @param listener DVR监听器
     * @return IDvr对象
     */
    public static IDvr create(IDvrListener listener) {
        MyDvr.DvrThread thread = new MyDvr.DvrThread(listener);
        // Start running the thread.
        thread.start();
        return thread.getHandler();
    }

    /**
     * Private, so the only construction is in DvrThread.run, on a thread whose looper is already
     * prepared.
     */
    private MyDvr(IDvrListener listener) {
        super(listener);
    }

    /**
     * Command IDs passed as cmdId. turnPlayback, pausePlayback and restartPlayback share one ID
     * and differ only in the second argument.
     */
    private interface Cmd {
        int CMD_ID_START_RECORD = 0x00000001;
        int CMD_ID_STOP_RECORD = 0x00000002;
        int CMD_ID_SNAPSHOT = 0x00000003;
        int CMD_ID_SOS_RECORD = 0x80000004;
        int CMD_ID_FORMAT_TF = 0x80000011;
        int CMD_ID_REVERSE = 0x80000025;
        int CMD_ID_BRIGHTNESS = 0x80000027;
        int CMD_ID_RECORD_TIME = 0x8000000C;
        int CMD_ID_AUDIO_SWITCH = 0x0000000D;
        int CMD_ID_GPS_SWITCH = 0x00000021;
        int CMD_ID_CHANGE_POSITION = 0x00000022;
        int CMD_ID_EXIT_PLAYBACK = 0x80000001;
        int CMD_ID_LOAD_PLAYBACK = 0x80000005;
        int CMD_ID_START_PLAYBACK = 0x00000006;
        int CMD_ID_STOP_PLAYBACK = 0x00000008;
        int CMD_ID_TURN_PLAYBACK = 0x80000007;
        int CMD_ID_DELETE_PLAYBACK = 0x00000014;
        int CMD_ID_LOCK_PLAYBACK = 0x00000015;
        int CMD_ID_UNLOCK_PLAYBACK = 0x00000016;
        int CMD_ID_DOWNLOAD_FILE = 0x00000023;
        int CMD_ID_DOWNLOAD_THUMBNAIL = 0x00000039;
        int CMD_ID_SEEK_PLAYBACK = 0x00000030;
    }

    @Override
    public void startRecord() {
        cmdAny(Cmd.CMD_ID_START_RECORD, 0x00000000, null);
    }

    @Override
    public void stopRecord() {
        cmdAny(Cmd.CMD_ID_STOP_RECORD, 0x00000000, null);
    }

    @Override
    public void snapshot() {
        cmdAny(Cmd.CMD_ID_SNAPSHOT, 0x00000000, null);
    }

    @Override
    public void sosRecord() {
        cmdAny(Cmd.CMD_ID_SOS_RECORD, 0x00000000, null);
    }

    @Override
    public void formatTF() {
        cmdAny(Cmd.CMD_ID_FORMAT_TF, 0x00000000, null);
    }

    @Override
    public void reverse() {
        // Sends all bits set as the argument, which differs from the 1 and 0 that reverse(boolean)
        // sends.
        cmdAny(Cmd.CMD_ID_REVERSE, 0xFFFFFFFF, null);
    }

    @Override
    public void reverse(boolean enabled) {
        cmdAny(Cmd.CMD_ID_REVERSE, enabled ? 0x00000001 : 0x00000000, null);
    }

    @Override
    public String getDvrFilenameFeature(String feature) {
        // Returns null for every feature.
        return null;
    }

    @Override
    public void setRecordTime(int minute) {
        cmdAny(Cmd.CMD_ID_RECORD_TIME, minute, null);
    }

    @Override
    public void setBrightness(int brightness) {
        cmdAny(Cmd.CMD_ID_BRIGHTNESS, brightness, null);
    }

    @Override
    public void audioOn() {
        cmdAny(Cmd.CMD_ID_AUDIO_SWITCH, 0x00000001, null);
    }

    @Override
    public void audioOff() {
        cmdAny(Cmd.CMD_ID_AUDIO_SWITCH, 0x00000000, null);
    }

    @Override
    public void gpsOn() {
        cmdAny(Cmd.CMD_ID_GPS_SWITCH, 0x00000001, null);
    }

    @Override
    public void gpsOff() {
        cmdAny(Cmd.CMD_ID_GPS_SWITCH, 0x00000000, null);
    }

    @Override
    public void changePosition(int position) {
        cmdAny(Cmd.CMD_ID_CHANGE_POSITION, position, null);
    }

    @Override
    public void exitPlayback() {
        cmdAny(Cmd.CMD_ID_EXIT_PLAYBACK, 0x00000000, null);
    }

    @Override
    public void loadPlayback(int type) {
        cmdAny(Cmd.CMD_ID_LOAD_PLAYBACK, type, null);
    }

    @Override
    public void startPlayback(MediaItem item) {
        int index = item.getIndex();
        int type = item.getType();
        // Index and type are merged with OR into one argument. For example, index 5 with type
        // 0x4000 sends 0x4005.
        cmdAny(Cmd.CMD_ID_START_PLAYBACK, index | type, null);
    }

    @Override
    public void stopPlayback() {
        cmdAny(Cmd.CMD_ID_STOP_PLAYBACK, 0x00000000, null);
    }

    @Deprecated
    @Override
    public void turnPlayback() {
        cmdAny(Cmd.CMD_ID_TURN_PLAYBACK, 0x00000000, null);
    }

    @Override
    public void pausePlayback() {
        // Uses the same ID as turnPlayback, with 2 here for pause and 1 in restartPlayback for
        // resume.
        cmdAny(Cmd.CMD_ID_TURN_PLAYBACK, 0x00000002, null);
    }

    @Override
    public void restartPlayback() {
        cmdAny(Cmd.CMD_ID_TURN_PLAYBACK, 0x00000001, null);
    }

    @Override
    public void seekPlayback(int position) {
        cmdAny(Cmd.CMD_ID_SEEK_PLAYBACK, position, null);
    }

    @Override
    public void delete(MediaItem item) {
        int index = item.getIndex();
        int type = item.getType();
        cmdAny(Cmd.CMD_ID_DELETE_PLAYBACK, type | index, null);
        // Passes the item to the cached list only after the device command has been sent.
        deleteCacheList(item);
    }

    @Override
    public void lock(MediaItem item) {
        // Pictures send no command and keep their name, so only the cached-list step runs for
        // them.
        if (!item.isPicture()) {
            int index = item.getIndex();
            int type = item.getType();
            cmdAny(Cmd.CMD_ID_LOCK_PLAYBACK, type | index, null);
            // Renaming runs after the command, so the device gets the old type. For example,
            // MOV0007.avi with type 0 sends 0x0007, and then the item becomes LOK0007.avi with
            // type 0x4000.
            item.lock();
        }
        lockCacheList(item);
    }

    @Override
    public void unlock(MediaItem item) {
        if (!item.isPicture()) {
            int index = item.getIndex();
            int type = item.getType();
            cmdAny(Cmd.CMD_ID_UNLOCK_PLAYBACK, type | index, null);
            // Also runs after the command, so a LOK item still sends its 0x4000 type (for example
            // 0x4007) before type returns to 0.
            item.unlock();
        }
        unlockCacheList(item);
    }

    @Override
    public void downloadFile(MediaItem item, String path) {
        int index = item.getIndex();
        int type = item.getType();
        // The save path is sent as bytes in the platform default charset. A null path throws
        // before any command goes out.
        cmdAny(Cmd.CMD_ID_DOWNLOAD_FILE, type | index, path.getBytes());
    }

    @Override
    public void downloadThumbnail(MediaItem item, String name) {
        int index = item.getIndex();
        int type = item.getType();
        cmdAny(Cmd.CMD_ID_DOWNLOAD_THUMBNAIL, type | index, name.getBytes());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void release() {
        // myLooper returns the calling thread's looper, so this must run on the DvrThread that
        // built the instance. There, it ends Looper.loop in run.
        Looper.myLooper().quit();
    }

    private static final class DvrThread extends Thread {
        /**
         * Monitor shared by the caller of getHandler and by run, which guards the handoff of
         * mHandler.
         */
        private final Object mSync;
        private IDvrListener mDvrListener;
        private IDvr mHandler;

        private DvrThread(IDvrListener dvrListener) {
            mSync = new Object();
            this.mDvrListener = dvrListener;
        }

        /**
         * Waits on mSync only while mHandler is still null. run sets mHandler and calls notifyAll
         * under the same lock. An interrupt is swallowed, and the current value is returned, which
         * may be null.
         */
        private IDvr getHandler() {
            if (mHandler == null) {
                synchronized (mSync) {
                    if (mHandler == null) {
                        try {
                            mSync.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            return mHandler;
        }

        @Override
        public void run() {
            // Create the instance on this thread's looper and
            // wake up the caller waiting in getHandler()
            Looper.prepare();
            synchronized (mSync) {
                mHandler = new MyDvr(mDvrListener);
                // Drops the thread's listener reference once it has been handed to the instance.
                mDvrListener = null;
                mSync.notifyAll();
            }
            Looper.loop();
            // This is only reached after the looper quits (see release())
            synchronized (mSync) {
                // Drops the finished instance and wakes any thread still waiting on mSync.
                mHandler = null;
                mSync.notifyAll();
            }
        }
    }

    /**
     * Build information.
     */
    public static class Build {
        public static String getVersion() {
            // Gives the version name followed by the version code in parentheses after the word
            // Build.
            return BuildConfig.VERSION_NAME + " (Build " + BuildConfig.VERSION_CODE + ")";
        }

        public static String getHash() {
            return BuildConfig.HASH;
        }

        public static String getDate() {
            return BuildConfig.DATE;
        }

        public static long getTime() {
            return BuildConfig.TIME;
        }
    }
}

/*
 * Stand-in for the DVR device and its native library (lib dvr): a Robolectric shadow of the native
 * methods of com.zallalor.coredvr.AbstractDvr. It is a plain two-camera dash cam reached through the
 * DVR file on a mounted volume: it keeps its connection, settings, status, TF card files, surfaces
 * and shared streams, and answers through the DvrCallback that nativeCreate receives, from its own
 * device thread, in the JSON and argument shapes AbstractDvr parses. While a shared stream is open
 * it writes frames (20-byte little-endian header, then the body) into a MemoryFile at its fps.
 */
package standins;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.zallalor.coredvr.AbstractDvr;
import com.zallalor.coredvr.IDvr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

@Implements(AbstractDvr.class)
public class ShadowAbstractDvr {

    /** Frame formats of the shared streams (android.graphics.ImageFormat values). */
    public static final int FMT_YUY2 = 20, FMT_NV21 = 17;
    /** File types as the commands carry them beside the index: picture bit, locked-video bit. */
    public static final int PICTURE = 0x8000, LOCKED = 0x4000;
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final long START = System.nanoTime();

    /** The device's sensor size, frame rate, firmware and week (0 unless the address names one). */
    public int width = 1280, height = 720, fps = 10;
    public String firmwareVersion = "DVR-1.0.3", firmwareEdition = "2ch-std";
    public int week;
    /** Settings and config the device keeps (recordTime in minutes). */
    public int recordTime = 1, brightness = 3, position;
    public boolean reverse, audio = true, gps, recording = true, sos, playback, tfExist = true;
    public boolean connected;
    public String dvrFile;
    public double longitude, latitude;
    public float speed;
    public String reviewRange;
    public final Map<Integer, Surface> surfaces = new LinkedHashMap<>();
    /** The TF card: videos and pictures of both cameras. */
    public final List<Media> card = new ArrayList<>();

    private Object callback;
    private final Map<String, Method> methods = new HashMap<>();
    private ScheduledExecutorService device;
    private long clockOffset;
    private int connections;
    private boolean cardMade;
    private int playbackPosition = -1;
    private Media playing;
    private int playingMs;
    private ScheduledFuture<?> player;
    private final Stream yuv = new Stream("onShareYUV", FMT_NV21, 3, 2);
    private final Stream src = new Stream("onShareSrc", FMT_YUY2, 2, 1);

    /** One file on the TF card. */
    public static final class Media {
        public final int position, index;
        public int type;
        public String name;
        public final long start;
        public final int seconds;
        public byte[] data;

        Media(int position, int index, int type, String name, long start, int seconds, byte[] data) {
            this.position = position; this.index = index; this.type = type; this.name = name;
            this.start = start; this.seconds = seconds; this.data = data;
        }

        boolean isLock() {
            return name.startsWith("LOCK") || (type & LOCKED) != 0;
        }
    }

    public static ShadowAbstractDvr dvr(IDvr dvr) {
        return Shadow.extract(dvr);
    }

    /** The device clock, as syncTime set it. */
    public synchronized long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    @Implementation
    protected static long nativeGetRunningTimeMillis() {
        return (System.nanoTime() - START) / 1000000;
    }

    @Implementation
    protected synchronized long nativeCreate(
            @ClassName("com.zallalor.coredvr.AbstractDvr$DvrCallback") Object dc, String json) {
        callback = dc;
        try {
            for (Method m : Class.forName("com.zallalor.coredvr.AbstractDvr$DvrCallback", false,
                    AbstractDvr.class.getClassLoader()).getDeclaredMethods()) {
                m.setAccessible(true);
                methods.put(m.getName(), m);
            }
            JSONObject jo = new JSONObject(json);
            if (jo.getInt("recordTime") >= 0) recordTime = jo.getInt("recordTime");
            if (jo.getInt("brightness") >= 0) brightness = jo.getInt("brightness");
            reverse = jo.getBoolean("isReverse");
            position = jo.getInt("position");
            audio = jo.getBoolean("isAudioEnable");
            gps = jo.getBoolean("isGpsEnable");
        } catch (ClassNotFoundException | JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        device = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "dvr-device");
            t.setDaemon(true);
            return t;
        });
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected synchronized void nativeDestroy(long ptr) {
        if (device != null) device.shutdown();
    }

    /** The address is the DVR file, or {"dvr": file, "week": n} as DvrFilenameUtils.json gives it. */
    @Implementation
    protected synchronized boolean nativeConnect(long ptr, String address) {
        if (connected) return true;
        String file = address;
        int w = 0;
        try {
            JSONObject jo = new JSONObject(address);
            file = jo.getString("dvr");
            w = jo.optInt("week");
        } catch (JSONException | NullPointerException e) {
            // a plain file name
        }
        if (file == null || !new File(file).isFile()) return false;
        connected = true;
        dvrFile = file;
        week = w;
        connections++;
        if (!cardMade) makeCard();
        post(() -> {
            call("onConnected");
            call("onSized", width, height);
            call("onInitialized");
            call("onFirmwareVersion", firmwareVersion);
            call("onFirmwareEdition", firmwareEdition);
            call("onDvrSettingsJson", settingsJson());
            call("onDvrStatusJson", statusJson());
        });
        return true;
    }

    /** Returns once the device has told everything up to onDisconnected, as destroy() expects. */
    @Implementation
    protected void nativeDisconnect(long ptr) {
        Future<?> told;
        synchronized (this) {
            if (!connected) return;
            connected = false;
            stopPlaying();
            playbackPosition = -1;
            playback = false;
            yuv.close();
            src.close();
            told = device.submit(() -> {
                synchronized (this) {
                    call("onDisconnected");
                }
            });
        }
        try {
            told.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected synchronized boolean nativeIsConnected(long ptr) {
        return connected;
    }

    @Implementation
    protected synchronized int nativeIdConnected(long ptr) {
        return connected ? connections : 0;
    }

    @Implementation
    protected synchronized boolean nativeAddSurface(long ptr, int key, Surface surface) {
        return surfaces.putIfAbsent(key, surface) == null;
    }

    @Implementation
    protected synchronized boolean nativeRemoveSurface(long ptr, int key) {
        return surfaces.remove(key) != null;
    }

    @Implementation
    protected synchronized boolean nativeCleanSurface(long ptr) {
        surfaces.clear();
        return true;
    }

    @Implementation
    protected synchronized int nativeCountSurface(long ptr) {
        return surfaces.size();
    }

    @Implementation
    protected synchronized int nativeGetWidth(long ptr) {
        return connected ? width : 0;
    }

    @Implementation
    protected synchronized int nativeGetHeight(long ptr) {
        return connected ? height : 0;
    }

    @Implementation
    protected synchronized int nativeGetDvrWeek(long ptr) {
        return week;
    }

    @Implementation
    protected synchronized String nativeGetDvrFilename(long ptr) {
        return connected ? dvrFile : null;
    }

    @Implementation
    protected synchronized String nativeGetFirmwareVersion(long ptr) {
        return connected ? firmwareVersion : null;
    }

    @Implementation
    protected synchronized String nativeGetFirmwareEdition(long ptr) {
        return connected ? firmwareEdition : null;
    }

    @Implementation
    protected synchronized void nativeOpenShareYUV(long ptr, int w, int h) {
        yuv.open(w, h);
    }

    @Implementation
    protected synchronized void nativeCloseShareYUV(long ptr) {
        yuv.close();
    }

    @Implementation
    protected synchronized MemoryFile nativeGetYUVMemoryFile(long ptr) {
        return yuv.memory;
    }

    @Implementation
    protected synchronized void nativeOpenShareSrc(long ptr, int w, int h) {
        src.open(w, h);
    }

    @Implementation
    protected synchronized void nativeCloseShareSrc(long ptr) {
        src.close();
    }

    @Implementation
    protected synchronized MemoryFile nativeGetSrcMemoryFile(long ptr) {
        return src.memory;
    }

    /** Writes the current picture of the shown camera as a JPEG file. */
    @Implementation
    protected synchronized boolean nativeCaptureMjpeg(long ptr, String filename) {
        if (!connected) return false;
        post(() -> {
            if (jpeg(new File(filename), width, height, luma())) call("onCaptureMjpegCompletion", filename);
        });
        return true;
    }

    /**
     * Records the given time of the shown camera through the app's encoder (onEncode*). The frames'
     * chroma is flat, so they need no conversion to the color format the encoder picked.
     */
    @Implementation
    protected synchronized boolean nativeCaptureVideo(long ptr, String filename, int milliseconds) {
        if (!connected) return false;
        post(() -> {
            int frames = Math.max(1, fps * milliseconds / 1000);
            byte[] frame = new byte[width * height * 3 / 2];
            call("onEncodeStart", filename, 0, fps, width, height);
            long t = nativeGetRunningTimeMillis();
            for (int i = 0; i < frames; i++) {
                yuv420(frame, width * height, luma() + i);
                call("onEncodeStream", frame, frame.length, t + i * 1000L / fps);
            }
            call("onEncodeStop");
            call("onCaptureVideoCompletion", filename);
        });
        return true;
    }

    @Implementation
    protected synchronized void nativeSyncTime(long ptr, int year, int month, int date, int hour, int minute,
                                               int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, date, hour, minute, second);
        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
    }

    @Implementation
    protected synchronized void nativeSyncGps(long ptr, double longitude, double latitude, float speed) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.speed = speed;
    }

    /**
     * For each timestamp, the video of that camera that holds it (target: the offset into it), or a
     * null json when none does. The range is only kept.
     */
    @Implementation
    protected synchronized void nativeReviewHistory(long ptr, int position, long[] timestamp, String range) {
        if (!connected || timestamp == null) return;
        reviewRange = range;
        for (long t : timestamp) {
            Media m = null;
            for (Media f : card) {
                if (f.position == position && (f.type & PICTURE) == 0 && f.start <= t
                        && t < f.start + f.seconds * 1000L) m = f;
            }
            String json = null;
            if (m != null) {
                json = new JSONObjectBuilder().put("position", m.position).put("time", m.start)
                        .put("index", m.index).put("datetime", datetime(m.start)).put("duration", m.seconds)
                        .put("target", t - m.start).put("filename", m.name).toString();
            }
            String j = json;
            post(() -> call("onReviewHistoryJson", position, t, j));
        }
    }

    /** Takes a firmware image: ready, upload progress in 64 KB steps, execute; error when unreadable. */
    @Implementation
    protected synchronized void nativeUpgrade(long ptr, String filename) {
        if (!connected) return;
        post(() -> {
            File f = new File(filename == null ? "" : filename);
            if (!f.isFile() || f.length() == 0) {
                call("onUpgradeError", 1, new JSONObjectBuilder().put("filename", filename)
                        .put("message", "firmware image not readable").toString());
                return;
            }
            call("onUpgradeReady");
            int max = (int) f.length();
            for (int p = Math.min(max, 65536); ; p = Math.min(max, p + 65536)) {
                call("onUpgradeUpload", p, max);
                if (p == max) break;
            }
            call("onUpgradeExecute");
        });
    }

    @Implementation
    protected synchronized void nativeCmdAny(long ptr, int cmd, int arg, byte[] data) {
        if (!connected) return;
        int type = arg & (PICTURE | LOCKED), index = arg & 0x3FFF;
        switch (cmd) {
            case 0x00000001: recording = true; sos = false; status(); post(() -> call("onDvrRecording", 1, 0)); break;
            case 0x00000002: recording = false; sos = false; status(); post(() -> call("onDvrRecording", 0, 0)); break;
            case 0x80000004: recording = true; sos = true; status(); break;
            case 0x00000003: snapshot(); break;
            case 0x80000025: reverse = arg == -1 ? !reverse : arg != 0; settings(); break;
            case 0x8000000C: recordTime = arg; settings(); break;
            case 0x80000027: brightness = arg; settings(); break;
            case 0x0000000D: audio = arg != 0; status(); break;
            case 0x00000021: gps = arg != 0; status(); break;
            case 0x00000022: position = arg; status(); break;
            case 0x80000011: formatTF(); break;
            case 0x80000005: loadPlayback(arg); break;
            case 0x80000001: exitPlayback(); break;
            case 0x00000006: startPlayback(find(type, index)); break;
            case 0x00000008: stopPlaying(); break;
            case 0x80000007: turnPlayback(arg); break;
            case 0x00000030: seekPlayback(arg); break;
            case 0x00000014: Media d = find(type, index); if (d != null) card.remove(d); break;
            case 0x00000015: lock(find(type, index), true); break;
            case 0x00000016: lock(find(type, index), false); break;
            case 0x00000023: download(find(type, index), new String(data), false); break;
            case 0x00000039: download(find(type, index), new String(data), true); break;
            default: break;
        }
    }

    private void settings() {
        String json = settingsJson();
        post(() -> call("onDvrSettingsJson", json));
    }

    private void status() {
        String json = statusJson();
        post(() -> call("onDvrStatusJson", json));
    }

    private String settingsJson() {
        return new JSONObjectBuilder().put("recordTime", recordTime).put("brightness", brightness)
                .put("isReverse", reverse).toString();
    }

    private String statusJson() {
        return new JSONObjectBuilder().put("isMulti", true).put("isTFExist", tfExist).put("isTFError", false)
                .put("isRecording", recording).put("isSosRecording", sos).put("isTFFull", false)
                .put("isWifiConnected", false).put("position", position).put("isAudioEnable", audio)
                .put("isGpsEnable", gps).put("isPlayback", playback).put("week", week).toString();
    }

    /** Three clips of recordTime minutes per camera up to now, and one picture each. */
    private void makeCard() {
        cardMade = true;
        int seconds = recordTime * 60;
        long start = clock() - 3 * seconds * 1000L;
        for (int p = 0; p < 2; p++) {
            for (int i = 1; i <= 3; i++) {
                String name = String.format("MOVI%04d.avi", p * 100 + i);
                card.add(new Media(p, i, 0, name, start + (i - 1) * seconds * 1000L, seconds, content(name)));
            }
            String name = String.format("IMG%04d.jpg", p * 100 + 1);
            card.add(new Media(p, 1, PICTURE, name, start, 0, content(name)));
        }
    }

    private static byte[] content(String name) {
        byte[] b = new byte[40000];
        new Random(name.hashCode()).nextBytes(b);
        return b;
    }

    private void snapshot() {
        int index = 0;
        for (Media m : card) {
            if (m.position == position && (m.type & PICTURE) != 0) index = Math.max(index, m.index);
        }
        String name = String.format("IMG%04d.jpg", position * 100 + index + 1);
        try {
            File f = File.createTempFile("snapshot", ".jpg");
            jpeg(f, width, height, luma());
            card.add(new Media(position, index + 1, PICTURE, name, clock(), 0, Files.readAllBytes(f.toPath())));
            f.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void formatTF() {
        post(() -> call("onFormatTFPrepared"));
        card.clear();
        post(() -> call("onFormatTFCompletion"));
        status();
    }

    /** Playback pauses recording on the camera whose list is loaded; the list goes in batches of 2. */
    private void loadPlayback(int pos) {
        if (!tfExist) {
            post(() -> call("onLoadPlaybackError", pos));
            return;
        }
        playbackPosition = pos;
        playback = true;
        recording = false;
        post(() -> call("onLoadPlaybackPrepared", pos));
        status();
        JSONArray batch = new JSONArray();
        for (Media m : card) {
            if (m.position != pos) continue;
            try {
                batch.put(new JSONObject().put("position", m.position).put("index", m.index).put("type", m.type)
                        .put("name", m.name).put("datetime", datetime(m.start)).put("isLock", m.isLock()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (batch.length() == 2) {
                list(pos, batch);
                batch = new JSONArray();
            }
        }
        if (batch.length() > 0) list(pos, batch);
    }

    private void list(int pos, JSONArray batch) {
        String json = "{\"list\":" + batch + "}";
        post(() -> call("onLoadPlaybackCompletionJson", pos, json));
    }

    private void exitPlayback() {
        if (playbackPosition < 0) return;
        stopPlaying();
        int pos = playbackPosition;
        playbackPosition = -1;
        playback = false;
        recording = true;
        post(() -> call("onLoadPlaybackExit", pos));
        status();
    }

    private Media find(int type, int index) {
        int pos = playbackPosition >= 0 ? playbackPosition : position;
        for (Media m : card) {
            if (m.position == pos && m.type == type && m.index == index) return m;
        }
        return null;
    }

    private void lock(Media m, boolean lock) {
        if (m == null || (m.type & PICTURE) != 0) return;
        m.name = lock ? m.name.replaceFirst("^MOVI", "LOCK") : m.name.replaceFirst("^LOCK", "MOVI");
    }

    /** Plays in real time, telling the played milliseconds every 200 ms. */
    private void startPlayback(Media m) {
        if (m == null || (m.type & PICTURE) != 0) return;
        stopPlaying();
        playing = m;
        playingMs = 0;
        post(() -> call("onPlaybackStarted"));
        play();
    }

    private void play() {
        Media m = playing;
        player = device.scheduleAtFixedRate(() -> {
            synchronized (this) {
                if (playing != m) return;
                call("onPlaybackPlaying", m.index, playingMs);
                playingMs += 200;
                if (playingMs > m.seconds * 1000) stopPlaying();
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    /** 2 pauses, 1 resumes, 0 toggles. */
    private void turnPlayback(int arg) {
        if (playing == null) return;
        boolean pause = arg == 2 || (arg == 0 && player != null);
        if (pause && player != null) {
            player.cancel(false);
            player = null;
            post(() -> call("onPlaybackPaused"));
        } else if (!pause && player == null) {
            post(() -> call("onPlaybackStarted"));
            play();
        }
    }

    private void seekPlayback(int ms) {
        if (playing == null) return;
        playingMs = Math.max(0, Math.min(ms, playing.seconds * 1000));
        int index = playing.index, t = playingMs;
        post(() -> call("onPlaybackPlaying", index, t));
    }

    private void stopPlaying() {
        if (playing == null) return;
        if (player != null) player.cancel(false);
        player = null;
        playing = null;
        post(() -> call("onPlaybackStopped"));
    }

    /** Copies a file (or a 160x90 JPEG thumbnail of it) to path, telling progress in 16 KB steps. */
    private void download(Media m, String path, boolean thumbnail) {
        String kind = thumbnail ? "onDownloadThumbnail" : "onDownloadFile";
        post(() -> {
            call(kind + "Prepared", path);
            if (m == null) {
                call(kind + "Error", path);
                return;
            }
            if (thumbnail) {
                if (jpeg(new File(path), 160, 90, m.index * 40)) call(kind + "Completion", path);
                else call(kind + "Error", path);
                return;
            }
            try (FileOutputStream out = new FileOutputStream(path)) {
                for (int p = 0; p < m.data.length; p += 16384) {
                    int n = Math.min(16384, m.data.length - p);
                    out.write(m.data, p, n);
                    call("onDownloadFileProgress", p + n, m.data.length);
                }
            } catch (IOException e) {
                call(kind + "Error", path);
                return;
            }
            call(kind + "Completion", path);
        });
    }

    /** The brightness of the shown camera's current picture. */
    private int luma() {
        return (int) (position * 64 + brightness * 16 + nativeGetRunningTimeMillis() / 100) & 0xFF;
    }

    private static void yuv420(byte[] frame, int lumaSize, int y) {
        Arrays.fill(frame, 0, lumaSize, (byte) y);
        Arrays.fill(frame, lumaSize, frame.length, (byte) 128);
    }

    private static boolean jpeg(File file, int w, int h, int y) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        byte[] pixels = new byte[w * h];
        Arrays.fill(pixels, (byte) y);
        image.getRaster().setDataElements(0, 0, w, h, pixels);
        try {
            return ImageIO.write(image, "jpg", file);
        } catch (IOException e) {
            return false;
        }
    }

    private static String datetime(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private void post(Runnable r) {
        device.execute(() -> {
            synchronized (this) {
                r.run();
            }
        });
    }

    private void call(String name, Object... args) {
        try {
            methods.get(name).invoke(callback, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        }
    }

    /** A shared stream: a MemoryFile the app maps through the descriptor it is handed. */
    private final class Stream {
        final String event;
        final int fmt, num, den;
        MemoryFile memory;
        ParcelFileDescriptor pfd;
        ScheduledFuture<?> writer;
        int tick;

        Stream(String event, int fmt, int num, int den) {
            this.event = event; this.fmt = fmt; this.num = num; this.den = den;
        }

        /** A size of 0 (or less) on either side means the sensor's own size. */
        void open(int w, int h) {
            if (!connected || memory != null) return;
            int fw = w > 0 && h > 0 ? w : width, fh = w > 0 && h > 0 ? h : height;
            int size = fw * fh * num / den;
            try {
                memory = new MemoryFile(event, 20 + size);
                FileDescriptor fd = (FileDescriptor) MemoryFile.class.getMethod("getFileDescriptor").invoke(memory);
                pfd = ParcelFileDescriptor.class.getConstructor(FileDescriptor.class).newInstance(fd);
            } catch (IOException | ReflectiveOperationException e) {
                e.printStackTrace();
                memory = null;
                return;
            }
            MemoryFile mf = memory;
            ParcelFileDescriptor opened = pfd;
            post(() -> call(event + "Opened", opened, 20 + size, fmt, fps, fw, fh));
            byte[] body = new byte[size];
            byte[] head = new byte[20];
            writer = device.scheduleAtFixedRate(() -> {
                synchronized (ShadowAbstractDvr.this) {
                    if (memory != mf) return;
                    int y = luma();
                    if (fmt == FMT_NV21) {
                        yuv420(body, fw * fh, y);
                    } else {
                        for (int i = 0; i < size; i++) body[i] = (i & 1) == 0 ? (byte) y : (byte) 128;
                    }
                    ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    bb.put((byte) 1).put((byte) tick++).put((byte) fmt).put((byte) fps)
                            .putShort((short) fw).putShort((short) fh).putInt(size)
                            .putLong(nativeGetRunningTimeMillis());
                    try {
                        mf.writeBytes(body, 0, 20, size);
                        mf.writeBytes(head, 0, 0, 20);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    call(event + "Updated");
                }
            }, 1000 / fps, 1000 / fps, TimeUnit.MILLISECONDS);
        }

        void close() {
            if (memory == null) return;
            writer.cancel(false);
            MemoryFile mf = memory;
            ParcelFileDescriptor opened = pfd;
            memory = null;
            post(() -> {
                call(event + "Closed");
                try {
                    opened.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mf.close();
            });
        }
    }

    /** JSONObject.put without the checked exception. */
    private static final class JSONObjectBuilder {
        private final JSONObject jo = new JSONObject();

        JSONObjectBuilder put(String key, Object value) {
            try {
                jo.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        @Override
        public String toString() {
            return jo.toString();
        }
    }
}

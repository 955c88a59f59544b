/*
 * Drives MyDvr end to end under Robolectric. setUp mounts a removable volume "usb1" holding the
 * DVR file and creates the dvr with a proxy listener, and tearDown destroys it. The proxy records
 * each listener call into a blocking queue as {name, args after the dvr}. Tests block on await for
 * the next event of a name, so expected events must be awaited in the order they arrive. After
 * connecting, the device side (clock, GPS, card files) is read through ShadowAbstractDvr, and the
 * last test checks DvrMonitor against mount and unmount broadcasts.
 */
package com.zallalor.coredvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.Surface;

import com.zallalor.coredvr.callback.IDvrListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standins.ShadowAbstractDvr;

@RunWith(RobolectricTestRunner.class)
public class MyDvrTest {
    /**
     * The queue is filled from whichever thread calls the listener and drained by the test thread,
     * which is why it is a blocking queue with a timed poll.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final IDvrListener listener = (IDvrListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IDvrListener.class}, (p, m, a) -> {
                // Object methods are answered here instead of recorded: hashCode gives 0, equals
                // compares identity and toString gives "l". This lets the proxy be stored and
                // compared without adding events.
                if (m.getDeclaringClass() == Object.class) return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : "l";
                // Methods with no arguments get a null array and are recorded by name alone. Every
                // listener call answers null.
                events.add(a == null ? new Object[] {m.getName()} : prepend(m.getName(), a));
                return null;
            });
    private Application app;
    private IDvr dvr;
    private File usb1;

    /** {name, args after the dvr...}; settings and status are copied as they are at the event. */
    private static Object[] prepend(String name, Object[] a) {
        // The copy keeps the length, with the dvr in slot 0 replaced by the name. So onSized(dvr,
        // 1280, ...) becomes {"onSized", 1280, ...}, and index 1 is the first real argument.
        Object[] e = new Object[a.length];
        System.arraycopy(a, 1, e, 1, a.length - 1);
        e[0] = name;
        // A lone status or settings argument goes through a Parcel round trip. The event then
        // keeps the values it had, even if the dvr changes that object later.
        if (a.length == 2 && (a[1] instanceof DvrStatus || a[1] instanceof DvrSettings)) {
            Parcel p = Parcel.obtain();
            p.writeParcelable((Parcelable) a[1], 0);
            p.setDataPosition(0);
            e[1] = p.readParcelable(MyDvrTest.class.getClassLoader());
            p.recycle();
        }
        return e;
    }

    /** The next event of that name (others are passed over): {name, args after the dvr...}. */
    private Object[] await(String name) throws InterruptedException {
        // The 10 s limit applies to each poll, so the total wait can run longer while other events
        // keep arriving. Events of other names are discarded and can't be awaited afterwards.
        for (Object[] e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (e[0].equals(name)) return e;
        }
        throw new AssertionError("no " + name);
    }

    /** A mounted removable volume holding the DVR file. */
    private File volume(String id) throws Exception {
        File dir = RuntimeEnvironment.getTempDirectory().create(id).toFile();
        // The first test checks that DvrFilenameUtils.getFilename returns this file's path.
        Files.write(new File(dir, "akfile").toPath(), "dvr".getBytes());
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(id, dir, id,
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        return dir;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        usb1 = volume("usb1");
        dvr = MyDvr.create(listener);
    }

    @After
    public void tearDown() {
        // The first test already destroys the dvr, so this second destroy must not throw.
        dvr.destroy();
    }

    @Test
    public void connectsSharesYuvAndSourceAndDisconnects() throws Exception {
        String file = DvrFilenameUtils.getFilename(app);
        assertTrue(file.endsWith("usb1/akfile"));
        int[] frames = new int[4];
        dvr.setOnShareYUVUpdatedCallback((d, buffer, n, fmt, fps, w, h, ts) -> {
            frames[0]++; frames[1] = n; frames[2] = w; frames[3] = h;
        });
        assertTrue(dvr.connect(file));
        await("onConnected");
        // Connecting reports events in this order: connected, sized (width 1280 at index 1),
        // initialized, firmware version, settings, then status.
        assertEquals(1280, await("onSized")[1]);
        await("onInitialized");
        assertEquals("DVR-1.0.3", await("onFirmwareVersion")[1]);
        assertEquals(3, ((DvrSettings) await("onDvrSettings")[1]).getBrightness());
        assertEquals(DvrStatus.Code.RECORD_ON, DvrStatus.getCode((DvrStatus) await("onDvrStatus")[1]));
        assertEquals(file, dvr.getDvrFilename());
        dvr.openShareYUV(0, 10);
        Object[] opened = await("onShareYUVOpened");
        // The shared area is a 20-byte header plus a 4:2:0 frame of 1.5 bytes per pixel: 20 + 1280
        // × 720 × 3 / 2 = 1,382,420 bytes. The n seen by the frame callback is the 1,382,400-byte
        // body alone.
        assertEquals(20 + 1280 * 720 * 3 / 2, opened[2]);
        await("onShareYUVUpdated");
        await("onShareYUVUpdated");
        assertEquals(1280 * 720 * 3 / 2, frames[1]);
        assertEquals(1280, frames[2]);
        dvr.closeShareYUV();
        await("onShareYUVClosed");
        long[] src = new long[3];
        dvr.setOnShareSrcUpdatedCallback((d, buffer, n, fmt, fps, w, h, ts) -> {
            src[0] = n; src[1] = buffer[0]; src[2] = ts;
        });
        dvr.openShareSrc(640, 360);
        // The opened arguments after the dvr are descriptor, size, format, fps, width and height,
        // so index 6 is the requested height 360.
        assertEquals(360, await("onShareSrcOpened")[6]);
        await("onShareSrcUpdated");
        // A source frame takes two bytes per pixel: 640 × 360 × 2 = 460,800.
        assertEquals(640 * 360 * 2, src[0]);
        assertTrue(src[2] > 0);
        dvr.disconnect();
        // Disconnecting closes the open source share first, then reports the disconnect and resets
        // idConnected to 0.
        await("onShareSrcClosed");
        await("onDisconnected");
        assertFalse(dvr.isConnected());
        assertEquals(0, dvr.idConnected());

        assertTrue(dvr.connect(file));
        assertEquals("2ch-std", await("onFirmwareEdition")[1]);
        // The second connection also reports an edition, and its id is 2.
        assertEquals(2, dvr.idConnected());
        CountDownLatch gone = new CountDownLatch(1);
        dvr.setOnDisconnectedCallback(d -> gone.countDown());
        dvr.destroy();
        // Destroying while connected still runs the disconnected callback, then ends the dvr's
        // looper thread. The dvr is itself a Handler, so that thread is reached through its looper
        // and joined.
        assertTrue(gone.await(10, TimeUnit.SECONDS));
        ((Handler) dvr).getLooper().getThread().join(10000);
        assertFalse(((Handler) dvr).getLooper().getThread().isAlive());
        assertFalse(dvr.isConnected());
    }

    private ShadowAbstractDvr connect() throws Exception {
        assertTrue(dvr.connect(new File(usb1, "akfile").getPath()));
        // The first status comes after connect, init, version and settings, so the device is ready
        // once it arrives.
        await("onDvrStatus");
        return ShadowAbstractDvr.dvr(dvr);
    }

    @Test
    public void commandsSettingsTimeGpsCaptureSurfacesFormatAndUpgrade() throws Exception {
        ShadowAbstractDvr device = connect();
        dvr.setRecordTime(3);
        assertEquals(3, ((DvrSettings) await("onDvrSettings")[1]).getRecordTime());
        dvr.setBrightness(5);
        dvr.reverse(true);
        dvr.reverse();
        // Each setter produces one onDvrSettings in call order. The events therefore show
        // brightness, then reverse(true), then the argument-less reverse() turning it back off.
        assertEquals(5, ((DvrSettings) await("onDvrSettings")[1]).getBrightness());
        assertTrue(((DvrSettings) await("onDvrSettings")[1]).isReverse());
        assertFalse(((DvrSettings) await("onDvrSettings")[1]).isReverse());
        dvr.stopRecord();
        assertEquals(DvrStatus.Code.RECORD_OFF, DvrStatus.getCode((DvrStatus) await("onDvrStatus")[1]));
        // Each record command sends a status and then onDvrRecording, with 0 for off and 1 for on.
        assertEquals(0, await("onDvrRecording")[1]);
        dvr.startRecord();
        assertEquals(DvrStatus.Code.RECORD_ON, DvrStatus.getCode((DvrStatus) await("onDvrStatus")[1]));
        assertEquals(1, await("onDvrRecording")[1]);
        dvr.sosRecord();
        assertEquals(DvrStatus.Code.RECORD_SOS, DvrStatus.getCode((DvrStatus) await("onDvrStatus")[1]));
        dvr.audioOff();
        assertFalse(((DvrStatus) await("onDvrStatus")[1]).isAudioEnable());
        dvr.gpsOn();
        dvr.changePosition(DvrStatus.POSITION_REAR);
        await("onDvrStatus");
        // gpsOn and changePosition each give one status, and only the second carries the rear
        // position. The position is also saved as 1 under "position" in the "dvr_config"
        // preferences.
        assertEquals(DvrStatus.POSITION_REAR, ((DvrStatus) await("onDvrStatus")[1]).getPosition());
        assertTrue(dvr.getDvrConfig().isGpsEnable());
        assertEquals(1, app.getSharedPreferences("dvr_config", 0).getInt("position", 0));

        dvr.syncTime(Date.UTC(120, 0, 2, 3, 4, 5));
        // The device clock may differ by up to 1000 ms.
        assertEquals(Date.UTC(120, 0, 2, 3, 4, 5), device.clock(), 1000);
        Location fix = new Location("gps");
        fix.setLongitude(116.4);
        fix.setLatitude(39.9);
        fix.setSpeed(10);
        dvr.syncGps(fix);
        assertEquals(116.4, device.longitude, 0);
        assertEquals(39.9, device.latitude, 0);
        // Location speed is in m/s and the device receives km/h: 10 × 3.6 = 36.
        assertEquals(36, device.speed, 0.001);

        File jpg = new File(app.getFilesDir(), "shot.jpg");
        assertTrue(dvr.captureMjpeg(jpg.getPath()));
        assertEquals(jpg.getPath(), await("onCaptureMjpegCompletion")[1]);
        assertEquals(720, ImageIO.read(jpg).getHeight());
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[] {21}).build()).build());
        // The encoder copies each input buffer to its output. Its 1 << 21 = 2,097,152-byte buffers
        // can hold a 1,382,400-byte 1280x720 frame.
        ShadowMediaCodec.addEncoder("avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        File mp4 = new File(app.getFilesDir(), "clip.mp4");
        assertTrue(dvr.captureVideo(mp4.getPath(), 500));
        assertEquals(mp4.getPath(), await("onCaptureVideoCompletion")[1]);
        assertTrue(mp4.length() > 0);

        Surface a = new Surface(new SurfaceTexture(1)), b = new Surface(new SurfaceTexture(2));
        assertTrue(dvr.addSurface(a));
        assertTrue(dvr.addSurface(b));
        // Adding a surface that is already present returns false and leaves the count unchanged.
        assertFalse(dvr.addSurface(a));
        assertTrue(dvr.removeSurface(a));
        assertEquals(1, dvr.countSurface());
        assertTrue(dvr.cleanSurface());
        assertEquals(0, dvr.countSurface());

        dvr.snapshot();
        // The snapshot appears on the device card at index 8.
        assertEquals("IMG0102.jpg", device.card.get(8).name);
        dvr.formatTF();
        await("onFormatTFPrepared");
        await("onFormatTFCompletion");
        assertTrue(device.card.isEmpty());

        dvr.upgrade("/no/such.bin");
        assertEquals(1, await("onUpgradeError")[1]);
        File image = new File(app.getFilesDir(), "fw.bin");
        Files.write(image.toPath(), new byte[100000]);
        dvr.upgrade(image.getPath());
        await("onUpgradeReady");
        // Upload progress is cumulative in 65,536-byte chunks, so a 100,000-byte image reports
        // 65,536 and then 100,000.
        assertEquals(65536, await("onUpgradeUpload")[1]);
        assertEquals(100000, await("onUpgradeUpload")[1]);
        await("onUpgradeExecute");
    }

    @Test
    public void playbackListControlLockDeleteDownloadReviewAndItsCache() throws Exception {
        ShadowAbstractDvr device = connect();
        dvr.loadPlayback(0);
        assertEquals(0, await("onLoadPlaybackPrepared")[1]);
        assertEquals(DvrStatus.Code.PLAYBACK, DvrStatus.getCode((DvrStatus) await("onDvrStatus")[1]));
        // Loading arrives in two completion events, and the first carries 2 items. After both, the
        // cache for source 0 holds 4.
        assertEquals(2, ((List<?>) await("onLoadPlaybackCompletion")[2]).size());
        await("onLoadPlaybackCompletion");
        List<MediaItem> list = dvr.getPlaybackCacheList(0);
        assertEquals(4, list.size());
        // Index 0 is a video and index 3 a picture, which lock leaves unlocked.
        MediaItem clip = list.get(0), picture = list.get(3);
        dvr.startPlayback(clip);
        await("onPlaybackStarted");
        assertEquals(clip.getIndex(), await("onPlaybackPlaying")[1]);
        dvr.pausePlayback();
        await("onPlaybackPaused");
        dvr.seekPlayback(30000);
        // A seek reports playing again with the new position, 30000, at index 2.
        assertEquals(30000, await("onPlaybackPlaying")[2]);
        dvr.restartPlayback();
        await("onPlaybackStarted");
        dvr.stopPlayback();
        await("onPlaybackStopped");

        dvr.lock(clip);
        assertEquals("LOCK0001.avi", clip.getName());
        // Locking renames both the cached item and the file on the device card, and unlock
        // restores both.
        assertEquals("LOCK0001.avi", device.card.get(0).name);
        dvr.lock(picture);
        assertFalse(picture.isLock());
        dvr.unlock(clip);
        assertEquals("MOVI0001.avi", device.card.get(0).name);
        MediaItem gone = list.get(1);
        dvr.delete(gone);
        // Deleting removes the item both from the very list object the test holds and from the
        // card: 4 items drop to 3, and 8 files to 7.
        assertEquals(3, list.size());
        assertEquals(7, device.card.size());

        File copy = new File(app.getFilesDir(), "copy.avi");
        dvr.downloadFile(clip, copy.getPath());
        assertEquals(copy.getPath(), await("onDownloadFilePrepared")[1]);
        // Download progress first reports 16,384 bytes, then completion comes, and the copy must
        // equal the card's bytes. The deleted item then fails to download.
        assertEquals(16384, await("onDownloadFileProgress")[1]);
        await("onDownloadFileCompletion");
        assertTrue(Arrays.equals(device.card.get(0).data, Files.readAllBytes(copy.toPath())));
        dvr.downloadFile(gone, copy.getPath());
        await("onDownloadFileError");
        File thumb = new File(app.getFilesDir(), "thumb.jpg");
        dvr.downloadThumbnail(clip, thumb.getPath());
        await("onDownloadThumbnailCompletion");
        assertEquals(160, ImageIO.read(thumb).getWidth());

        long start = device.card.get(0).start;
        // Two times are asked. The time 5000 ms after the first clip's start resolves to that clip
        // with target 5000, and the second event carries no item.
        dvr.reviewHistory(0, new long[] {start + 5000, 1}, "today");
        ReviewItem found = (ReviewItem) await("onReviewHistory")[3];
        assertEquals("MOVI0001.avi", found.getFilename());
        assertEquals(5000, found.getTarget());
        assertEquals(null, await("onReviewHistory")[3]);

        dvr.exitPlayback();
        assertEquals(0, await("onLoadPlaybackExit")[1]);
        // Exiting empties the held list in place and drops the cache, so getPlaybackCacheList
        // returns null, and the recording status comes back.
        assertTrue(list.isEmpty());
        assertEquals(null, dvr.getPlaybackCacheList(0));
        assertEquals(DvrStatus.Code.RECORD_ON, DvrStatus.getCode((DvrStatus) await("onDvrStatus")[1]));
        dvr.loadPlayback(1);
        dvr.loadPlayback(1);
        // Two loads of source 1 give four completion events and a cache of 8 items.
        for (int i = 0; i < 4; i++) await("onLoadPlaybackCompletion");
        list = dvr.getPlaybackCacheList(1);
        assertEquals(8, list.size());
        dvr.disconnect();
        await("onDisconnected");
        // Disconnecting clears that cache the same way exiting playback does.
        assertTrue(list.isEmpty());
        assertEquals(null, dvr.getPlaybackCacheList(1));
    }

    @Test
    public void monitorFindsTheDvrFileAtRegisterAndOnMountAndUnmount() throws Exception {
        List<String> seen = new ArrayList<>();
        DvrMonitor monitor = new DvrMonitor(app, new DvrMonitor.Listener() {
            public void atMounted(String f) { seen.add("at " + f); }
            public void onMounted(String f) { seen.add("on " + f); }
            public void onUnmounted(String f) { seen.add("off " + f); }
        });
        // register at once reports the volume already mounted, usb1, through atMounted.
        monitor.register();
        File usb2 = volume("usb2");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb2)));
        // Broadcasts are delivered on the main looper, so it is idled before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb2)));
        shadowOf(Looper.getMainLooper()).idle();
        String f = new File(usb2, "akfile").getPath();
        // Both the mount and the unmount report usb2's file path. usb1 stays mounted, so it gets
        // no onUnmounted.
        assertEquals(Arrays.asList("at " + new File(usb1, "akfile"), "on " + f, "off " + f), seen);
        monitor.unregister();
    }
}

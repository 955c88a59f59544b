/*
 * Tests YuvReceiveManager's receivers by source type number. Types 2 and 9 use YuvShareService, 4
 * and 7 an extractor content provider, 6 a shared-memory service read by a reader thread, 8 a
 * camera-live service, and 11 a DVR on a removable volume. setUp binds the plug-in, zeroes the
 * receivers' process-wide retry counters and states, clears ExtractDelegatorKit's instance, and
 * initialises and starts the engine so its shadow counts frames. Tests move the main looper's
 * clock forward to run delayed rebinds, retries and polls. tearDown stops frames and drops the
 * static server connection.
 */
package com.autonavi.socol.yuvshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;

import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.YuvCallback;
import com.autonavi.socolsdk.log.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import example.HostExample;
import cn.valrivik.nxos.nxextractdelegatorsdk.ipc.ExtractDelegatorKit;
import standins.CameraLiveService;
import standins.ExtractorProvider;
import standins.QichengShareService;
import standins.ShadowAbstractDvr;
import standins.ShadowSymevo;
import standins.YuvShareService;

@RunWith(RobolectricTestRunner.class)
public class YuvReceiversTest {
    private Application app;
    private ShadowSymevo engine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostExample.loadAndBind(app);
        // Unbinding must not call onServiceDisconnected, so each disconnect happens only where a
        // test makes it.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Counters and states these receivers keep for the whole process.
        for (Class<?> c : Arrays.asList(SymevoServiceConnection.class, MemoryFileAIDLConnection.class, ShouqiReceiver.class)) {
            ReflectionHelpers.setStaticField(c, "mServiceConnectionRetryCount", 0);
        }
        for (Class<?> c : Arrays.asList(YunzhiReceiver.class, YunzhiCarReceiver.class)) {
            ReflectionHelpers.setStaticField(c, "Perform_PrepareExtractMethord_Count", 0);
            ReflectionHelpers.setStaticField(c, "yuvLastStatus", 0);
        }
        // Clearing the kit's singleton lets each test's extractor provider be found afresh.
        ReflectionHelpers.setStaticField(ExtractDelegatorKit.class, "INSTANCE", null);
        Symevo.getInstance().init(1, 1, null, null, null, null, null, null, null, null, null, "{}", "1");
        Symevo.getInstance().startWork(true);
        engine = ShadowSymevo.engine();
        // The engine shadow is shared within the process, so its counters and flags are reset
        // before each test.
        engine.frames = 0;
        engine.flowEnabled = false;
        engine.yuvSupported = false;
    }

    @After
    public void tearDown() {
        YuvTransportManager.stopYuvFrame();
        // The static connection is cleared so the next test's start does not reuse it.
        YuvTransportManager.mYuvServerConnection = null;
    }

    private IYuvServerConnection start(int type) {
        YuvReceiveManager manager = new YuvReceiveManager(app, Logger.getLogger("yuv"), new YuvCallback(), null);
        manager.start(type);
        // Idling with zero delay runs the tasks already posted by start before the receiver is
        // returned.
        idle(0);
        return manager.yuvServerConnection;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ExtractorProvider.Extractor extractor() {
        // Building the provider registers it under AUTHORITY, where the extractor receivers look
        // it up.
        return Robolectric.buildContentProvider(ExtractorProvider.class).create(ExtractorProvider.AUTHORITY).get().extractor;
    }

    @Test
    public void commonTakesFramesStopsAndResumes() throws Exception {
        YuvShareService service = YuvShareService.register(app);
        start(2);
        assertTrue(engine.yuvSupported);
        // frame returns true when the receiver took the frame.
        assertTrue(service.frame(new byte[16]));
        assertEquals(1, engine.frames);
        assertEquals(1920, engine.lastWidth);
        YuvTransportManager.stopYuvFrame();
        // After stopYuvFrame the receiver refuses frames until startYuvFrame.
        assertFalse(service.frame(new byte[16]));
        YuvTransportManager.startYuvFrame();
        assertTrue(service.frame(new byte[16]));
        assertEquals(2, engine.frames);
    }

    @Test
    public void commonRebindsThirtySecondsAfterADisconnectTenTimes() {
        YuvShareService service = YuvShareService.register(app);
        // The type 2 receiver is itself the ServiceConnection, so disconnects can be sent to it
        // directly.
        ServiceConnection connection = (ServiceConnection) start(2);
        ComponentName name = new ComponentName("com.headunit.camera", "com.headunit.camera.YuvService");
        // The initial bind counts as one init. Each disconnect leads to a rebind 30 s later: at 29
        // s the count is still i+1, and after one more second it rises. The first ten disconnects
        // rebind; the eleventh does not, leaving 11.
        for (int i = 0; i < 11; i++) {
            connection.onServiceDisconnected(name);
            idle(29_000);
            assertEquals(i + 1, service.inits);
            idle(1_000);
        }
        assertEquals(11, service.inits);
    }

    @Test
    public void nothingAnswersNoReceiverRuns() {
        start(2);
        start(4);
        start(11);
        // With no service registered for types 2, 4 or 11, nothing stays bound and the engine is
        // not told YUV is supported.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(engine.yuvSupported);
    }

    @Test
    public void memoryFileCopiesFramesOutOfTheSharedMemory() throws Exception {
        YuvShareService service = YuvShareService.register(app);
        start(9);
        assertTrue(service.frame(new byte[16]));
        assertEquals(1, engine.frames);
        assertEquals(1080, engine.lastHeight);
        byte[] yuv = {1, 2, 3, 4};
        // The bytes the engine gets equal the ones written, so the frame was copied out of the
        // shared memory.
        assertTrue(service.frame(100, yuv));
        assertArrayEquals(yuv, engine.lastBytes);
    }

    @Test
    public void yunzhiTakesFramesSkipsUnneededOnesAndRestartsOn105() {
        ExtractorProvider.Extractor extractor = extractor();
        start(4);
        // Starting type 4 prepares the extractor and then starts it.
        assertEquals(Arrays.asList("prepareExtract", "startExtract"), extractor.commands);
        idle(100);
        idle(100);
        // Each 100 ms poll hands the engine one frame.
        assertEquals(2, engine.frames);
        assertEquals(ExtractorProvider.Extractor.WIDTH, engine.lastWidth);
        engine.flowEnabled = true;
        idle(100);
        assertEquals(2, engine.frames);
        // With flowEnabled set, the poll passes no frame to the engine and its last command is
        // nextFrame.
        assertEquals("nextFrame", last(extractor.commands, 1).get(0));
        extractor.frameStatus = 105;
        idle(100);
        // A frame status of 105 makes the receiver stop the extractor, then prepare and start it
        // again.
        assertEquals(Arrays.asList("stopExtract", "prepareExtract", "startExtract"), last(extractor.commands, 3));
    }

    @Test
    public void yunzhiCarTakesTheFrameFromTheCallback() {
        extractor();
        start(7);
        idle(100);
        assertEquals(1, engine.frames);
        assertEquals(1280, engine.lastWidth);
        // Type 7 stores front as CAMERA_TYPE in the LocalConfig preferences.
        assertEquals("front", app.getSharedPreferences("LocalConfig", 0).getString("CAMERA_TYPE", null));
    }

    @Test
    public void extractorPrepareFailsTenTimesThenARestartPreparesAgain() {
        ExtractorProvider.Extractor extractor = extractor();
        extractor.prepareStatus = 3;
        IYuvServerConnection receiver = start(4);
        idle(60_000);
        // With prepare failing, a minute of polling tries it exactly ten times.
        assertEquals(10, Collections.frequency(extractor.commands, "prepareExtract"));
        extractor.prepareStatus = 0;
        receiver.reStartYuvFrame();
        idle(100);
        // reStartYuvFrame prepares again, and with prepare now succeeding a frame arrives.
        assertEquals(1, engine.frames);
    }

    @Test
    public void qichengReadsFlaggedFrames() throws Exception {
        QichengShareService service = new QichengShareService(64, 32);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.zqc.camera", "com.zqc.camera.other.ShareService"), service);
        // 64*32*3/2 = 3072 bytes, one YUV 4:2:0 frame of this size.
        service.queue(new byte[64 * 32 * 3 / 2]);
        start(6);
        // The reader runs off the main thread, so the test waits up to 5 s for the service to
        // report the frame taken.
        assertTrue(service.taken.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(1, engine.frames);
        assertEquals(32, engine.lastHeight);
    }

    @Test
    public void qichengOutlivesAServiceRestartAndStopEndsItsReader() throws Exception {
        ComponentName name = new ComponentName("com.zqc.camera", "com.zqc.camera.other.ShareService");
        QichengShareService service = new QichengShareService(64, 32);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
        service.queue(new byte[64 * 32 * 3 / 2]);
        QichengReceiver receiver = (QichengReceiver) start(6);
        assertTrue(service.taken.tryAcquire(5, TimeUnit.SECONDS));
        Thread reader = ReflectionHelpers.getField(receiver, "mThread");
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Any exception the reader throws is kept, so a crash after the disconnect shows up below.
        reader.setUncaughtExceptionHandler((t, e) -> crash.set(e));
        // The camera service's process dies, and Android starts it again with new memory.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(name);
        // Waits at most 1 s; the reader may still be alive afterwards.
        reader.join(1_000);
        assertNull(crash.get());
        QichengShareService restarted = new QichengShareService(64, 32);
        restarted.queue(new byte[64 * 32 * 3 / 2]);
        connection.onServiceConnected(name, restarted);
        assertTrue(restarted.taken.tryAcquire(5, TimeUnit.SECONDS));
        // The same receiver reads from the restarted service's new memory, so the engine reaches
        // two frames.
        assertEquals(2, engine.frames);
        // The descriptor is kept so the test can check that stop closes it.
        ParcelFileDescriptor memory = receiver.pfd;
        receiver.stop();
        assertFalse(ReflectionHelpers.<Thread>getField(receiver, "mThread").isAlive());
        assertFalse(memory.getFileDescriptor().valid());
    }

    @Test
    public void shouqiBindsAtStartAndRebindsAfterADisconnect() throws Exception {
        ComponentName name = new ComponentName("com.android.systemui", "com.rmt.camera.live.aidl.CameraLiveService");
        CameraLiveService service = new CameraLiveService(64 * 32 * 3 / 2);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
        start(8);
        assertTrue(service.frame(new byte[16], 64, 32));
        assertEquals(64, engine.lastWidth);
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(name);
        idle(30_000);
        // The disconnect leads to a new registration with the service after 30 s.
        assertEquals(2, service.registrations);
    }

    @Test
    public void xinhuaTakesTheDvrSharedYuv() throws Exception {
        // A temporary directory holding an akfile is mounted as a removable USB volume for the
        // type 11 receiver to find.
        File usb = RuntimeEnvironment.getTempDirectory().create("usb").toFile();
        Files.write(new File(usb, "akfile").toPath(), "dvr".getBytes());
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("usb", usb,
                "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        IYuvServerConnection receiver = start(11);
        // The DVR device writes its frames from its own thread at its frame rate.
        for (int i = 0; i < 500 && engine.frames == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1280, engine.lastWidth);
        // Restarted after a stop, the share opens at the sensor's size, here another one.
        YuvTransportManager.stopYuvFrame();
        ShadowAbstractDvr dvr = ShadowAbstractDvr.dvr(ReflectionHelpers.getField(receiver, "xinHuaDvr"));
        // The DVR thread reads width and height, so they are changed under its lock.
        synchronized (dvr) {
            dvr.width = 640;
            dvr.height = 360;
        }
        YuvTransportManager.startYuvFrame();
        // Waits up to 5 s for a frame at the new size.
        for (int i = 0; i < 500 && engine.lastWidth != 640; i++) {
            Thread.sleep(10);
        }
        assertEquals(360, engine.lastHeight);
    }

    private static List<String> last(List<String> list, int n) {
        // Returns a view of the last n entries; n must not exceed the list size.
        return list.subList(list.size() - n, list.size());
    }
}

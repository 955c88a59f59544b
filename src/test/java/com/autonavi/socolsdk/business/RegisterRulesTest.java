/*
 * Checks the rules the plug-in applies around registration: a daily start-up quota kept in the
 * SymevoStartUp preferences, and the retry delays after failed register and traffic answers. It
 * also covers the settings sections the backend serves and how download traffic is counted across
 * restarts. Each test gets a new Backend before it runs and stops it afterwards.
 * RegisterPhoneTest.start brings the plug-in up against that backend, and retries are checked by
 * reading the main looper's next scheduled time and advancing its clock with idleFor.
 */
package com.autonavi.socolsdk.business;

import static com.autonavi.plugin.impl.RegisterPhoneTest.start;
import static example.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.autonavi.socol.ISocolAidlInterface;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.traffic.TrafficController;
import com.autonavi.socolsdk.utils.ToolUtils;
import com.autonavi.socolsdk.utils.LocalConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standins.Backend;
import standins.ShadowSymevo;

@RunWith(RobolectricTestRunner.class)
public class RegisterRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowLooper main = shadowOf(Looper.getMainLooper());
    Backend backend;

    @Before
    public void begin() throws Exception {
        backend = new Backend();
    }

    @After
    public void end() {
        backend.stop();
    }

    private void register(ISocolAidlInterface plugin) throws Exception {
        plugin.registerPhone("uuid-1", "C0123");
        assertTrue(await(() -> SymevoPhoneInfo.isRegistered));
    }

    /** The delay of the retry the plug-in posts to the main looper, once it is posted. */
    private long nextDelay() throws Exception {
        // Waits until something is scheduled (a time above zero), since the retry is posted from
        // another thread; the delay is that time minus the current uptime.
        assertTrue(await(() -> main.getNextScheduledTaskTime().toMillis() > 0));
        return main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void startUpQuota() throws Exception {
        ISocolAidlInterface plugin = start(backend);
        SharedPreferences startUps = app.getSharedPreferences("SymevoStartUp", Context.MODE_PRIVATE);
        startUps.edit().putInt("max_count", 0).commit();  // a stored limit of 0: no start on any day
        plugin.registerPhone("uuid-1", "C0123");
        assertNull(SymevoPhoneInfo.getUuid());
        // The date is written in the same yyyy-MM-dd form as stored under "date"; with count equal
        // to max_count no start is allowed.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        startUps.edit().putInt("max_count", 2).putString("date", today).putInt("count", 2).commit();
        plugin.registerPhone("uuid-1", "C0123");  // the day's limit is used up
        assertNull(SymevoPhoneInfo.getUuid());
        startUps.edit().putString("date", "2000-01-01").commit();  // a new day starts counting again
        // The backend's register answer carries 5 as the new daily limit.
        backend.startUpUpper = 5;
        register(plugin);
        // The count restarted for the new day, so this registration is number 1.
        assertEquals(1, startUps.getInt("count", 0));
        assertEquals(5, startUps.getInt("max_count", 0));  // the server's limit is kept
        // Only one request reached the backend; the two blocked attempts never sent one.
        assertEquals(1, backend.count(Backend.REGISTER));
    }

    @Test
    public void registerFailureRetriesEvery30sThenBacksOff() throws Exception {
        // The first six answers all count as failures, even the bare {"success":true}; only the
        // seventh, unscripted answer registers.
        backend.script(Backend.REGISTER, "", "not json", "{\"success\":false}", "{\"success\":true}", "", "");
        start(backend).registerPhone("uuid-1", "C0123");
        // The first five failures retry after 30 s each and the sixth after 60 s.
        for (long delay : new long[]{30, 30, 30, 30, 30, 60}) {
            assertEquals(delay * 1000, nextDelay());
            // Advancing the clock by exactly the delay runs the posted retry.
            main.idleFor(Duration.ofSeconds(delay));
        }
        assertTrue(await(() -> SymevoPhoneInfo.isRegistered));
        assertEquals(7, backend.count(Backend.REGISTER));
    }

    @Test
    public void trafficErrorAnswersRetryEvery30sTenTimes() throws Exception {
        // The answer has success false with a 500 code, so it is retried like an empty or
        // unparseable answer.
        String serverError = "{\"code\":\"500\",\"success\":false,\"resultMap\":{\"appCollectStatus\":0,\"avilableData\":0}}";
        backend.script(Backend.TRAFFIC, "", "not json", serverError);
        start(backend).registerPhone("uuid-1", "C0123");
        for (int i = 0; i < 3; i++) {
            assertEquals(30000, nextDelay());
            main.idleFor(Duration.ofSeconds(30));
        }
        // The fourth traffic call, unscripted, succeeds and completes registration.
        assertTrue(await(() -> SymevoPhoneInfo.isRegistered));

        // Eleven empty answers for the next start.
        String[] errors = new String[11];
        Arrays.fill(errors, "");
        backend.script(Backend.TRAFFIC, errors);
        start(backend).registerPhone("uuid-1", "C0123");
        // Ten retries, each 30 s apart, follow the first eleven failures.
        for (int i = 0; i < 10; i++) {
            assertEquals(30000, nextDelay());
            main.idleFor(Duration.ofSeconds(30));
        }
        // Four traffic calls from the first start plus eleven from this one.
        assertTrue(await(() -> backend.count(Backend.TRAFFIC) == 4 + 11));
        // The sleeps let requests on other threads finish before and after the clock moves, so a
        // late extra retry would still be counted.
        Thread.sleep(200);
        main.idleFor(Duration.ofMinutes(1));  // after the 11th error no retry is left
        Thread.sleep(200);
        assertEquals(15, backend.count(Backend.TRAFFIC));
        // Registration never completes, since the traffic step never succeeded.
        assertFalse(SymevoPhoneInfo.isRegistered);
    }

    @Test
    public void settingsSections() throws Exception {
        JSONObject urls = new JSONObject().put("version", 6);
        // Every URL key points at its own path on the backend, under version 6.
        for (String key : new String[]{"CONFIG_URL", "TASK_BATCH_UNLOCK_URL", "TBT_ROUTE_STATUS_URL", "OCCLUSION_TILT_STATUS_URL",
                "UPLOAD_FLOW_URL", "TASK_URL", "UPLOAD_LOG_URL", "UPLOAD_PHOTO_URL", "FILE_UPLOAD_URL", "APP_STATUS_URL",
                "AUTO_AUTHORIZE_STATUS_URL", "AUTO_ADAPT_URL", "TASK_RELOCK_URL", "HEART_BEAT_URL", "EVENT_TRACKING_URL"}) {
            urls.put(key, backend.url("/" + key));
        }
        // The register URL is added so the stored set still reaches the running backend.
        backend.sections.put("urls", urls.put("APP_REGISTER_URL", backend.url(Backend.REGISTER)).toString());
        // overPlusSizeLimit and picFormat are sent as strings, and isStopCollect is true.
        backend.sections.put("config", "{\"version\":1,\"isStopCollect\":true,\"isUploadOcclusion\":false,"
                + "\"trafficDataLimit\":50,\"overPlusSizeLimit\":\"4096\",\"preValueSheetSize\":\"30\",\"picFormat\":\"2\"}");
        register(start(backend));
        // Applies the received settings on the test thread so their effects can be checked at
        // once.
        SettingManager.getInstance().notifyAppSettingOnCurrentThread();
        ShadowSymevo engine = ShadowSymevo.engine();
        assertFalse(engine.working);  // the server stopped the collection
        // overPlusSizeLimit "4096" reaches the engine as its flow buffer, 4096.
        assertEquals(4096, engine.flowBuffer);
        // picFormat is stored as native config under its own key.
        assertEquals("2", LocalConfig.getNativeConfig(app, "picFormat"));
        AppUrls stored = LocalConfig.getUrlAddress(app, null);
        assertEquals(6, stored.version);
        assertEquals(backend.url("/TASK_RELOCK_URL"), stored.RelockUrl);
        // SettingUrl keeps the backend's settings path, though the urls section had no key for it.
        assertEquals(backend.url(Backend.SETTINGS), stored.SettingUrl);

        // the plug-in restarts on the new set; a newer but partial set is then ignored
        backend.sections.put("urls", "{\"version\":7,\"APP_REGISTER_URL\":\"http://127.0.0.1:1/\"}");
        // No backend is passed, yet registration completes against the running backend through the
        // stored URLs.
        register(start(null));
        SettingManager.getInstance().notifyAppSettingOnCurrentThread();
        stored = LocalConfig.getUrlAddress(app, null);
        assertEquals(6, stored.version);
        assertEquals(backend.url(Backend.REGISTER), stored.RegisterUrl);
        // One settings fetch per start.
        assertEquals(2, backend.count(Backend.SETTINGS));
    }

    /** Download bytes stay in the live count once read, and so do those a restart finds not yet counted. */
    @Test
    public void downloadTrafficStaysCounted() throws Exception {
        start(null);
        DownloadTrafficCounter.addTraffic(5000);  // not yet counted when the plug-in restarts
        start(null);
        DownloadTrafficCounter.addTraffic(3000);
        // 5000 bytes from before the restart plus 3000 after make 8000.
        assertEquals(8000, TrafficController.getConsumedTrafficSize(app));
        // The second read shows the first neither reset nor added to the total.
        assertEquals(8000, TrafficController.getConsumedTrafficSize(app));
    }

    /** A saved live segment is reported once, though the plug-in restarts again before it saves another. */
    @Test
    public void savedTrafficSegmentIsReportedOnce() throws Exception {
        register(start(backend));  // a token for the uploads
        // A saved segment of 7000 bytes between times 100 and 200.
        app.getSharedPreferences("traffic", Context.MODE_PRIVATE).edit().putLong("current_begin_time", 100)
                .putLong("current_end_time", 200).putLong("current_cost_byte", 7000).commit();  // as the run saves it
        // The backend's running total for uuid-1 before either upload.
        long used = backend.trafficUsed.get("uuid-1");
        for (int i = 0; i < 2; i++) {
            start(backend);  // a restart, then an upload before the live segment is saved
            CountDownLatch done = new CountDownLatch(1);
            // The callback only releases the latch; its result is not checked, only that the
            // upload finished within 5 s.
            TrafficController.uploadTrafficInfo(app, backend.url(Backend.TRAFFIC),
                    "token=" + ToolUtils.getTokenFromSharedPreference(), (result, left) -> done.countDown());
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        // Two restarts and two uploads add the 7000 once, not 14000.
        assertEquals(used + 7000, (long) backend.trafficUsed.get("uuid-1"));
    }
}

/*
 * Checks how PerformanceManager handles the performanceInfo request that Symevo.performJava passes
 * in. Out-of-range Duration, Period and serviceState values are replaced by defaults. A request is
 * sampled on the next time tick and uploaded to a Backend. The private mDuration and mPeriod are
 * read by reflection from the singleton.
 */
package com.autonavi.plugin.performance;

import static example.HostExample.await;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.autonavi.plugin.PluginManager;
import com.autonavi.socolsdk.PluginProcess;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.utils.LocalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standins.Backend;

@RunWith(RobolectricTestRunner.class)
public class PerformanceManagerTest {

    private static long field(String name) throws Exception {
        Field f = PerformanceManager.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reads a private long field from the singleton.
        return f.getLong(PerformanceManager.getInstance());
    }

    /** Duration outside (0, 2 h] gives 3 min, Period outside [500 ms, 10 s] gives 3 s, a state of 8 or more 8. */
    @Test
    public void parametersOutOfBoundsFallBack() throws Exception {
        // The process is started without a backend, since these cases upload nothing.
        PluginProcess.start(null);
        // Each row is the Duration, Period and serviceState sent, then the expected duration,
        // period and state. Row one: 0 and 499 are out of range, and 9 is at least 8, so 180000,
        // 3000 and 8. Rows three and four show that 7200000, 500, 1 and 10000 are kept as sent.
        long[][] cases = {{0, 499, 9, 180000, 3000, 8}, {7200001, 10001, 3, 180000, 3000, 3}, {7200000, 500, 0, 7200000, 500, 0},
                {1, 10000, 0, 1, 10000, 0}};
        for (long[] c : cases) {
            Symevo.performJava("performanceInfo",
                    "{\"id\":1,\"Duration\":" + c[0] + ",\"Period\":" + c[1] + ",\"serviceState\":" + c[2] + "}");
            assertEquals(c[5], PerformanceManager.getInstance().getHeartBeatResponseServiceType());
            assertEquals(c[3], field("mDuration"));
            assertEquals(c[4], field("mPeriod"));
        }
        // With serviceState missing, the state becomes 8.
        Symevo.performJava("performanceInfo", "{\"id\":1,\"Duration\":1000,\"Period\":500}");
        assertEquals(8, PerformanceManager.getInstance().getHeartBeatResponseServiceType());
    }

    @Test
    public void requestedSamplingRunsOnTheTickAndIsUploaded() throws Exception {
        Backend backend = new Backend();
        Application app = PluginProcess.start(backend);
        PerformanceManager manager = PerformanceManager.getInstance();
        Symevo.performJava("performanceInfo", "{\"id\":7,\"Duration\":500,\"Period\":500,\"serviceState\":0}");
        PluginManager.getInstance().getPluginService().onStartCommand(
                new Intent("com.symevo.action.Test").putExtra("TYPE", "Time_Tick"), 0, 1);
        // The result is not asserted here. This waits until one upload has arrived and the stored
        // performance parameter has been cleared.
        await(() -> backend.count(Backend.UPLOAD) == 1 && LocalConfig.getPerformanceParam(app).isEmpty());
        // The upload carries the request id as performance=7.
        assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith(Backend.UPLOAD) && r.contains("performance=7")));

        // each start marks the sampler running, so a tick meanwhile starts no second one
        Symevo.performJava("performanceInfo", "{\"id\":8,\"Duration\":500,\"Period\":500,\"serviceState\":0}");
        assertTrue(await(() -> manager.getHeartBeatResponseServiceType() == 0));  // the first one has ended
        manager.startPerformanceListen();
        // startPerformanceListen sets the running state 8 at once, before any tick.
        assertEquals(8, manager.getHeartBeatResponseServiceType());
        // The second sampling also ends in an upload.
        assertTrue(await(() -> backend.count(Backend.UPLOAD) == 2));
        backend.stop();
    }
}

package com.autonavi.plugin.performance;

import static org.junit.Assert.assertEquals;

import com.autonavi.socolsdk.PluginProcess;
import com.autonavi.socolsdk.Symevo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PerformanceManagerTest {

    private static long field(String name) throws Exception {
        Field f = PerformanceManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getLong(PerformanceManager.getInstance());
    }

    /** Duration outside (0, 2 h] gives 3 min, Period outside [500 ms, 10 s] gives 3 s, a state of 8 or more 8. */
    @Test
    public void parametersOutOfBoundsFallBack() throws Exception {
        PluginProcess.start();
        long[][] cases = {{0, 499, 9, 180000, 3000, 8}, {7200001, 10001, 3, 180000, 3000, 3},
                {7200000, 500, 8, 7200000, 500, 8}, {1, 10000, 0, 1, 10000, 0}};
        for (long[] c : cases) {
            Symevo.performJava("performanceInfo",
                    "{\"id\":1,\"Duration\":" + c[0] + ",\"Period\":" + c[1] + ",\"serviceState\":" + c[2] + "}");
            assertEquals(c[5], PerformanceManager.getInstance().getHeartBeatResponseServiceType());
            assertEquals(c[3], field("mDuration"));
            assertEquals(c[4], field("mPeriod"));
        }
        Symevo.performJava("performanceInfo", "{\"id\":1,\"Duration\":1000,\"Period\":500}");
        assertEquals(8, PerformanceManager.getInstance().getHeartBeatResponseServiceType());
    }
}

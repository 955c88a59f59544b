/*
 * Checks the first start of the plug-in by the host: HostExample loads and binds it, and the
 * binder it returns must be the one PluginManager holds. The version the binder reports must
 * follow the version file. A time-tick receiver must be registered on the application.
 */
package com.autonavi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.autonavi.socol.ISocolAidlInterface;
import com.symevo.install.SymevoPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import example.HostExample;

@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {

    @Test
    public void hostStartsBindsAndReadsVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ISocolAidlInterface binder = HostExample.loadAndBind(app);
        // assertSame needs the very same instance, not merely an equal binder.
        assertSame(PluginManager.getInstance().getSymevoBinder(), binder);
        // With no version file written yet, the binder reports -1.
        assertEquals(-1, binder.getSymevoVersion());
        try (FileOutputStream out = new FileOutputStream(SymevoPath.getVersionFile(app))) {
            out.write("symevo@7".getBytes());
        }
        // The number after the @ in the file is what the binder returns. This same binder now
        // gives 7, so the file is read after the bind.
        assertEquals(7, binder.getSymevoVersion());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).isEmpty());
    }
}

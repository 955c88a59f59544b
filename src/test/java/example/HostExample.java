package example;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.autonavi.socol.ISocolAidlCallback;
import com.autonavi.socol.ISocolAidlInterface;
import com.symevo.base.plugin.IPluginManager;
import com.symevo.install.SymevoPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;

/**
 * The host's part and no more: loads the plug-in the way the host's plug-in loader does, starts
 * and binds its service, and calls its binder.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The host's callback: prints what the plug-in tells the host. */
    public static class HostCallback extends ISocolAidlCallback.Stub {
        public void extraInterface(String extra) { System.out.println("host <- extraInterface " + extra); }
        public void onPictureUpload() { System.out.println("host <- onPictureUpload"); }
        public void onPictureUploadFinish(int result) { System.out.println("host <- onPictureUploadFinish " + result); }
        public void onCloseSymevoService() { System.out.println("host <- onCloseSymevoService"); }
        public void setSymevoRunning(boolean running) { System.out.println("host <- setSymevoRunning " + running); }
        public void setVideoFlag(boolean good) { System.out.println("host <- setVideoFlag " + good); }
        public void onRequestUnbindSymevo() { System.out.println("host <- onRequestUnbindSymevo"); }
    }

    /** Creates PluginManager as the plug-in loader does (its constructor is private) and binds. */
    public static ISocolAidlInterface loadAndBind(Application app) throws Exception {
        Constructor<?> constructor = Class.forName("com.autonavi.plugin.PluginManager").getDeclaredConstructor();
        constructor.setAccessible(true);
        IPluginManager plugin = (IPluginManager) constructor.newInstance();
        plugin.init(app);
        IBinder binder = plugin.getPluginService().onBind(new Intent("com.autonavi.socol.SERVICE"));
        return ISocolAidlInterface.Stub.asInterface(binder);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(SymevoPath.getVersionFile(app))) {
            out.write("symevo@42".getBytes());  // as the host's installer writes it
        }
        ISocolAidlInterface plugin = loadAndBind(app);
        plugin.registerCallback(new HostCallback());
        System.out.println("plug-in version: " + plugin.getSymevoVersion());
    }
}

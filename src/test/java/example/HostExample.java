package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.autonavi.socol.ISocolAidlCallback;
import com.autonavi.socol.ISocolAidlInterface;
import com.autonavi.socolsdk.business.AppUrls;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.symevo.base.plugin.IPluginManager;
import com.symevo.install.SymevoPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;

import standins.Backend;
import standins.ShadowSymevo;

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

    /** The host's phone: a device id and the permissions the plug-in uses. */
    public static void phone(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000042");
    }

    /** Points the plug-in's own settings at the backend (no fixed address is ever called). */
    public static void useBackend(Application app, Backend backend) {
        AppUrls urls = new AppUrls();
        urls.RegisterUrl = backend.url(Backend.REGISTER);
        urls.SettingUrl = backend.url(Backend.SETTINGS);
        LocalConfig.setUrlAddress(app, urls);
        LocalConfig.setNativeConfig(app, "TrafficUploadUrl", backend.url(Backend.TRAFFIC));
        LocalConfig.setNativeConfig(app, "LogUploadUrl", backend.url(Backend.UPLOAD));
        LocalConfig.setNativeConfig(app, "EventUploadUrl", backend.url(Backend.EVENTS));
    }

    /** Runs the main looper (where the plug-in posts its work) until the condition holds, 10 s at most. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(SymevoPath.getVersionFile(app))) {
            out.write("symevo@42".getBytes());  // as the host's installer writes it
        }
        phone(app);
        Backend backend = new Backend();
        useBackend(app, backend);
        LocalConfig.setNativeConfig(app, "yuvSupportType", "10");  // frames from the host (AR)
        ISocolAidlInterface plugin = loadAndBind(app);
        plugin.registerCallback(new HostCallback());
        System.out.println("plug-in version: " + plugin.getSymevoVersion());
        plugin.registerPhone("host-uuid-42", "C01234567890");
        System.out.println("registered: " + await(() -> SymevoPhoneInfo.isRegistered));
        ShadowSymevo engine = ShadowSymevo.engine();
        System.out.println("engine: inited=" + engine.inited + " working=" + engine.working + " net="
                + engine.netStatus + " flow=" + engine.flowEnabled + "/" + engine.availableSize + "KB");
        System.out.println("backend: device tokens " + backend.tokens.keySet() + ", traffic used " + backend.trafficUsed);
        backend.stop();
    }
}

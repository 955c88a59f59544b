/*
 * Stand-in for a head unit's shared-memory YUV camera service (action "com.symevo.YUV",
 * ISocolYuvAidlInterface), which the Common receiver (SymevoServiceConnection) binds: it keeps the
 * frame size, callback and status it is given and hands out a file of one NV21 frame as the shared
 * memory. A test registers it with Robolectric through register().
 */
package standins;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.ParcelFileDescriptor;

import com.autonavi.socol.IAidlDataCallback;
import com.autonavi.socol.ISocolYuvAidlInterface;

import org.robolectric.Shadows;

import java.io.File;
import java.io.RandomAccessFile;

public class YuvShareService extends ISocolYuvAidlInterface.Stub {

    public int width;
    public int height;
    public int frameRate;
    public int status;
    public IAidlDataCallback callback;
    private final File memory;

    public YuvShareService(File memory) {
        this.memory = memory;
    }

    public static YuvShareService register(Application app) {
        YuvShareService service = new YuvShareService(new File(app.getCacheDir(), "yuv.shm"));
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.headunit.camera";
        info.serviceInfo.name = "com.headunit.camera.YuvService";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.symevo.YUV"), info);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
        return service;
    }

    @Override
    public void init(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @Override
    public ParcelFileDescriptor getParcelFileDescriptor() {
        try (RandomAccessFile file = new RandomAccessFile(memory, "rw")) {
            file.setLength(getParcelFileLength());
            return ParcelFileDescriptor.open(memory, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getParcelFileLength() {
        return width * height * 3 / 2;
    }

    @Override
    public void setCallback(IAidlDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }
}

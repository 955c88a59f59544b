/*
 * Stand-in for a head unit's shared-memory YUV camera service (action "com.symevo.YUV",
 * ISocolYuvAidlInterface), which the Common and Common_MemoryFile receivers bind: it keeps the
 * frame size, callback and status it is given; init sizes its shared memory (ashmem, a
 * SharedMemory) for one NV21 frame, it hands out that memory's own descriptor, and while its status
 * is 0 (setStatus(-1) stops it) frame() writes a frame there (at offset 0 or a given one) and calls
 * the callback with offset, length, rotation and size. A test registers it with Robolectric through
 * register().
 */
package standins;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SharedMemory;

import com.autonavi.socol.IAidlDataCallback;
import com.autonavi.socol.ISocolYuvAidlInterface;

import org.robolectric.Shadows;

import java.nio.ByteBuffer;

public class YuvShareService extends ISocolYuvAidlInterface.Stub {

    public int width;
    public int height;
    public int frameRate;
    public int status;
    public int inits;
    public IAidlDataCallback callback;
    private SharedMemory memory;
    private ByteBuffer mapping;

    public static YuvShareService register(Application app) {
        YuvShareService service = new YuvShareService();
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
        inits++;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        if (memory == null) {
            try {
                memory = SharedMemory.create("yuv", width * height * 3 / 2);
                mapping = memory.mapReadWrite();
            } catch (Exception e) {
                memory = null;
            }
        }
    }

    /**
     * The memory's own descriptor. Robolectric's ParcelFileDescriptor gives getFd only for files it
     * opened itself, so this one answers getFd with the memory's fd number, as on a device.
     */
    @Override
    public ParcelFileDescriptor getParcelFileDescriptor() {
        if (memory == null) {
            return null;
        }
        return new ParcelFileDescriptor(memory.getFileDescriptor()) {
            @Override
            public int getFd() {
                return memory.getFd();
            }
        };
    }

    @Override
    public int getParcelFileLength() {
        return memory == null ? 0 : memory.getSize();
    }

    @Override
    public void setCallback(IAidlDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    /** Writes a frame at offset 0 and calls back; false when stopped or nobody listens. */
    public boolean frame(byte[] yuv) throws RemoteException {
        return frame(0, yuv);
    }

    /** Writes a frame at the given offset of the memory and calls back with that offset. */
    public boolean frame(int offset, byte[] yuv) throws RemoteException {
        if (memory == null || callback == null || status != 0) {
            return false;
        }
        mapping.position(offset);
        mapping.put(yuv);
        callback.callback(offset, yuv.length, 0, width, height);
        return true;
    }
}

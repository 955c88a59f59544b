/*
 * Stand-in for the head unit's live camera service
 * com.android.systemui/com.rmt.camera.live.aidl.CameraLiveService (CameraLive): it hands out a
 * descriptor of its shared memory and its size, keeps the registered callback, and for each frame
 * writes the frame there and calls receiverMemory with a descriptor, the length and the size.
 */
package standins;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.rmt.camera.live.aidl.CameraLive;
import com.rmt.camera.live.aidl.CameraLiveCallBack;

import java.io.IOException;

public class CameraLiveService extends CameraLive.Stub {

    public int registrations;
    private final int size;
    private final FrameMemory memory;
    private CameraLiveCallBack callback;

    public CameraLiveService(int size) throws IOException {
        this.size = size;
        memory = new FrameMemory(size);
    }

    @Override
    public ParcelFileDescriptor getCameraMemoryFileDescriptor(int cameraId) throws RemoteException {
        try {
            return memory.open();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int getMemoryFileSize(int cameraId) {
        return size;
    }

    @Override
    public void registerCameraLive(int cameraId, CameraLiveCallBack callback) {
        this.callback = callback;
        registrations++;
    }

    /** Writes a frame and calls back; false when nobody listens. */
    public boolean frame(byte[] yuv, int width, int height) throws IOException, RemoteException {
        if (callback == null) {
            return false;
        }
        memory.write(0, yuv);
        callback.receiverMemory(memory.open(), yuv.length, width, height);
        return true;
    }
}

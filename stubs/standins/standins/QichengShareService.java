/*
 * Stand-in for the head unit's camera share service com.zqc.camera/.other.ShareService, a raw
 * binder: 0x1005 answers the preview size "WIDTHxHEIGHT"; 0x1001 a descriptor of its shared memory
 * (a flag byte, then one frame); 0x1002 tells it the reader is done with the memory, so it writes
 * its next queued frame there and sets the flag to 1, or sets it to 0 when none is queued.
 */
package standins;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Semaphore;

public class QichengShareService extends Binder {

    /** Released once for each frame the reader took (flag 1 seen and handed back). */
    public final Semaphore taken = new Semaphore(0);
    private final int width;
    private final int height;
    private final FrameMemory memory;
    private final Deque<byte[]> frames = new ArrayDeque<>();

    public QichengShareService(int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        memory = new FrameMemory(1 + width * height * 3 / 2);
    }

    public synchronized void queue(byte[] frame) {
        frames.add(frame);
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // A reply from another process holds this answer only.
        reply.setDataPosition(0);
        reply.setDataSize(0);
        try {
            switch (code) {
                case 0x1005:
                    reply.writeString(width + "x" + height);
                    return true;
                case 0x1001:
                    reply.writeParcelable(memory.open(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case 0x1002:
                    if (memory.read(0) > 0) {
                        taken.release();
                    }
                    byte[] next = frames.poll();
                    if (next != null) {
                        memory.write(1, next);
                    }
                    memory.write(0, new byte[]{(byte) (next != null ? 1 : 0)});
                    return true;
                default:
                    return false;
            }
        } catch (IOException e) {
            return false;
        }
    }
}

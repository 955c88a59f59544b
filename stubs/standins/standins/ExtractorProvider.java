/*
 * Stand-in for the head unit's frame-extractor service: the content provider
 * cn.valrivik.nxos.extractdelegator.provider, whose query hands out the extractor's binder
 * (IExtractDelegator) under "IExtractorService", and that binder. The extractor answers its
 * commands asynchronously on the main looper: prepareExtract with a statusCallback (its status and,
 * on 0, a descriptor of its shared memory and the buffer size), startExtract and nextFrame with a
 * frameCallback one extract interval later (the frame written to the shared memory; in buffer type
 * 1 the client reads it, otherwise the client reads it for the callback), stopExtract stops it.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import cn.valrivik.nxos.nxextractdelegatorsdk.ICallback;
import cn.valrivik.nxos.nxextractdelegatorsdk.IExtractDelegator;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExtractorProvider extends ContentProvider {

    public static final String AUTHORITY = "cn.valrivik.nxos.extractdelegator.provider";
    public final Extractor extractor = new Extractor();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[0]);
        Bundle extras = new Bundle();
        extras.putBinder("IExtractorService", extractor);
        cursor.setExtras(extras);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    public static class Extractor extends IExtractDelegator.Stub {
        public static final int WIDTH = 64;
        public static final int HEIGHT = 32;
        public static final int SIZE = WIDTH * HEIGHT * 3 / 2;

        /** The commands in the order received. */
        public final List<String> commands = new ArrayList<>();
        /** What the next prepareExtract and frames answer. */
        public int prepareStatus;
        public int frameStatus;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ICallback callback;
        private FrameMemory memory;
        private ParcelFileDescriptor handedOut;
        private long interval;
        private boolean running;
        private long timestamp;

        @Override
        public void register(ICallback callback, int pid) {
            this.callback = callback;
        }

        @Override
        public void unregister(ICallback callback, int pid) {
            this.callback = null;
        }

        @Override
        public void cmd(Bundle params, int pid) {
            String method = params.getString("method");
            commands.add(method);
            switch (method) {
                case "prepareExtract":
                    running = false;
                    interval = params.getLong("extractFrequency");
                    handler.post(this::status);
                    break;
                case "startExtract":
                    running = true;
                    handler.postDelayed(this::frame, interval);
                    break;
                case "nextFrame":
                    if (running) {
                        handler.postDelayed(this::frame, interval);
                    }
                    break;
                case "stopExtract":
                    running = false;
                    handler.removeCallbacksAndMessages(null);
                    break;
                default:
                    break;
            }
        }

        private void status() {
            Bundle b = new Bundle();
            b.putString("method", "statusCallback");
            b.putInt("status", prepareStatus);
            try {
                if (prepareStatus == 0) {
                    if (memory == null) {
                        memory = new FrameMemory(SIZE);
                    }
                    handedOut = memory.open();
                    b.putParcelable("descriptor", handedOut);
                    b.putInt("buffer_size", SIZE);
                }
                send(b);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private void frame() {
            if (!running) {
                return;
            }
            Bundle b = new Bundle();
            b.putString("method", "frameCallback");
            b.putInt("status", frameStatus);
            if (frameStatus == 0) {
                byte[] yuv = new byte[SIZE];
                yuv[0] = (byte) ++timestamp;
                try {
                    memory.write(0, yuv);
                    // The client's lseek to 0 is only recorded under Robolectric: the shared
                    // descriptor's offset is put back here, as the client's lseek does on a device.
                    new FileInputStream(handedOut.getFileDescriptor()).getChannel().position(0);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                b.putLong("timestamp", timestamp);
                b.putInt("buffer_size", SIZE);
                b.putInt("buffer_read_offset", 0);
                b.putInt("width", WIDTH);
                b.putInt("height", HEIGHT);
                b.putInt("yuv_type", 2);
                b.putString("device_id", "front");
            }
            send(b);
        }

        private void send(Bundle b) {
            try {
                if (callback != null) {
                    callback.update(b);
                }
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

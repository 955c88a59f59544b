/*
 * Binds to a camera service in another package and talks to it through raw binder transactions,
 * with codes for preview size, descriptor and a can-write signal. On connection it reads the
 * preview size, then starts a reader thread that keeps asking for a shared-memory descriptor until
 * one arrives. It then opens a channel on it and polls every 100 ms. Each poll reads the first
 * byte of the memory and, when it is positive, delivers the frame that follows it. The data and
 * reply parcels are shared by every transaction on both threads and are recycled in stop, after
 * the reader has ended.
 */
package com.autonavi.socol.yuvshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.autonavi.socol.log.AbstractLogger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 功能：1.连接服务端 2.获取共享内存句柄 3.读消息 4.调用YuvTransportManager deliverYuvFrame方法
 */
public class QichengReceiver extends BaseYuvReceiver {
    public static final int BINDER_GET_FD = 0x00001001;
    public static final int BINDER_SET_CAN_WRITE = 0x00001002;
    public static final int BINDER_GET_PREVIEW_SIZE = 0x00001005;
    FileDescriptor fileDescriptor = null;
    /**
     * One request parcel and one reply parcel, obtained once and reused for every transaction;
     * stop recycles them, so no transaction may follow it.
     */
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    IBinder mBinder;
    FileInputStream memFileInput = null;
    FileChannel fcin = null;
    public int width;
    public int height;
    /**
     * Frame length derived from the reported preview size as width * height * 3 / 2.
     */
    private int buffer_size;
    /**
     * One-byte buffer that receives the ready flag from offset 0 of the shared memory.
     */
    private ByteBuffer bcanRead = ByteBuffer.allocate(1);
    private Thread mThread = null;
    private volatile boolean canPerformReceiveData = true;
    /**
     * Null until the service hands a descriptor over; the reader thread keeps requesting one while
     * it is null, and endReader resets it.
     */
    public ParcelFileDescriptor pfd = null;

    @Override
    public void start(Context context, AbstractLogger log,
            IYuvCallback yuvCallback, IARDataTransmission ardataTransmission) {
        super.start(context, log, yuvCallback, ardataTransmission);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zqc.camera",
                "com.zqc.camera.other.ShareService"));
        // Started as well as bound; the binding result arrives later through mConnection.
        mContext.startService(intent);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Order matters: unbinding first stops further connection callbacks, the reader ends before
     * its descriptor is closed, and the parcels are recycled last because the reader uses them
     * until it stops.
     */
    public void stop() {
        mContext.unbindService(mConnection);
        mConnection = null;
        endReader();
        data.recycle();
        reply.recycle();
    }

    /**
     * Interrupts the reader thread, waits for it to end and closes the memory it read; a new
     * connection starts a new reader that asks for the descriptor again.
     */
    private void endReader() {
        if (mThread == null) {
            return;
        }
        mThread.interrupt();
        try {
            // join waits until the loop breaks on the InterruptedException raised in sleep or
            // wait; the streams are closed only after that, so the reader never reads a closed
            // channel.
            mThread.join();
            if (pfd != null) {
                memFileInput.close();
                pfd.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pfd = null;
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mBinder = binder;
            // Support is reported as soon as the binder arrives, before the size or descriptor is
            // known.
            yuvTransportManager.supportYuvInterface(true);
            yuvTransportManager.setYuvServerConnection(QichengReceiver.this);
            try {
                // The reply holds the size as text such as "1280x720", which gives width 1280,
                // height 720 and buffer_size 1280 * 720 * 3 / 2 = 1382400.
                mBinder.transact(BINDER_GET_PREVIEW_SIZE, data, reply, 0);
                String size = reply.readString();
                // A null or empty size skips parsing, and the reader still starts with the
                // previous width and height, 0 on a first connection; a size that does not split
                // into two parts returns without starting a reader.
                if (size != null && !size.isEmpty()) {
                    String[] tmp = size.split("x");
                    log.i("Qicheng onServiceConnected() size =" + size);
                    if (tmp != null && tmp.length == 2) {
                        width = Integer.valueOf(tmp[0]);
                        height = Integer.valueOf(tmp[1]);
                        buffer_size = width * height * 3 / 2;
                    } else {
                        return;
                    }
                }
            } catch (RemoteException e) {
                // A remote exception may occur while the service is being created or registered.
                return;
            }
            mThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (true) {
                        try {
                            if (pfd == null) {
                                if (null != mBinder) {
                                    try {
                                        // The request parcel is emptied first because it is shared
                                        // and may still hold data from an earlier transaction.
                                        data.setDataPosition(0);
                                        data.setDataSize(0);
                                        mBinder.transact(BINDER_GET_FD, data,
                                                reply, 0);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        log.i("mBinder transact faild !");
                                    }
                                    // Read even when the transaction failed; a null result leaves
                                    // pfd null, and the next pass, 100 ms later, asks again.
                                    pfd = reply.readParcelable(null);
                                    if (pfd == null) {
                                        log.i("pfd is null !");
                                    } else {
                                        memFileInput = new FileInputStream(
                                                pfd.getFileDescriptor());
                                        fcin = memFileInput.getChannel();
                                    }
                                }
                            } else {
                                if (canPerformReceiveData) {
                                    receiveYuvData();
                                } else {
                                    // Checked again under the monitor so a reStartYuvFrame that
                                    // sets the flag and notifies between the outer check and wait
                                    // is not missed.
                                    synchronized (mThread) {
                                        if (!canPerformReceiveData) {
                                            mThread.wait();
                                        }
                                    }
                                }
                            }
                            Thread.sleep(100);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // The interrupt comes from endReader, and this break is the only way
                            // out of the loop, which lets join return.
                            break;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mThread.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reader ends before the binder is cleared; a reconnect starts a new one.
            endReader();
            mBinder = null;
            fileDescriptor = null;
            yuvTransportManager.supportYuvInterface(false);
            log.i("Qicheng onServiceDisconnected");
        }
    };

    /**
     * Signals the service with BINDER_SET_CAN_WRITE, reads one byte at offset 0, and when it is
     * positive delivers buffer_size bytes from offset 1, right after the flag, then signals again.
     * Both exception types are caught and logged here, so none reaches the thread's handlers from
     * this method.
     */
    private void receiveYuvData() throws IOException, RemoteException {
        try {
            mBinder.transact(BINDER_SET_CAN_WRITE, data, reply, 0);
            fcin.position(0);
            bcanRead.clear();
            fcin.read(bcanRead);
            if (bcanRead.get(0) > 0) {
                // The fourth and seventh arguments are fixed at 3 and 1.
                yuvTransportManager.deliverYuvFrame(pfd.getFd(), 1, buffer_size,
                        3, width, height, 1, System.currentTimeMillis());
                mBinder.transact(BINDER_SET_CAN_WRITE, data, reply, 0);
            }
        } catch (IOException e) {
            log.i("read yuv falied");
        } catch (RemoteException e) {
            log.i("mBinder transact faild !");
        }
    }

    @Override
    public void reStartYuvFrame() {
        canPerformReceiveData = true;
        if (mThread == null) {
            return;
        }
        synchronized (mThread) {
            mThread.notify();
        }
    }

    @Override
    public void stopYuvFrame() {
        // Clearing the flag parks the reader on its next pass once a descriptor is held; before
        // that the reader keeps asking for one.
        canPerformReceiveData = false;
    }

}

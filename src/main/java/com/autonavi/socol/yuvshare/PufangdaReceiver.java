/*
 * Creates a shared-memory file sized for one 1080p YUV frame plus a 16-byte header, hands its
 * descriptor to the camera through a reflected setShareFD2 call, and then polls the header on a
 * background thread. The setup steps run in order. Each failure reports the YUV interface as
 * unsupported and stops before the thread starts. When the header's first byte is 1, the reader
 * takes size, format and orientation from the header, delivers the frame by descriptor and offset,
 * and resets the flag byte to 0 so the writer can fill the next frame. stopYuvFrame and
 * reStartYuvFrame park and wake the thread through a flag and the thread's monitor.
 */
package com.autonavi.socol.yuvshare;

import android.content.Context;
import android.os.MemoryFile;
import android.os.RemoteException;

import com.autonavi.socol.log.AbstractLogger;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * 功能：1.创建yuv共享内存并交给系统相机 2.读消息 3.调用YuvTransportManager deliverYuvFrame方法
 */
public class PufangdaReceiver extends BaseYuvReceiver {

    private MemoryFile memoryFile = null;
    private Thread mThread = null;
    // 控制是否需要接收yuv数据
    private volatile boolean canPerformReceiveData = true;

    private FileDescriptor fileDescriptor;
    /**
     * Integer descriptor number taken from fileDescriptor by reflection; deliverYuvFrame receives
     * this number, not the FileDescriptor object.
     */
    private int fd;
    public static final int CAMERA_SHARE_BUFFER_PREVIEW = 1;
    public static final int CAMERA_SHARE_BUFFER_RECORD = 2;
    /**
     * The buffer-type and camera constants are bit flags; setShareFD ORs
     * CAMERA_SHARE_BUFFER_RECORD with CAMERA_SHARE_BUFFER_CAMERA0 into one int, 0x40000002.
     */
    public static final int CAMERA_SHARE_BUFFER_CAMERA0 = 0x40000000;
    public static final int CAMERA_SHARE_BUFFER_CAMERA1 = 0x20000000;
    /**
     * 1920 * 1080 * 3 / 2 = 3110400 bytes, a full luma plane plus two quarter-size chroma planes,
     * so MEMORY_LENGTH comes to 3110416.
     */
    private static final int IMAGE_LENGTH = 1920 * 1080 * 3 / 2; // 预览尺寸=1080p
    private static final int MEMORY_LENGTH = IMAGE_LENGTH + 16; // 16代表头部数据信息的大小yuv + header

    @Override
    public void start(Context context, AbstractLogger log,
                      IYuvCallback yuvCallback, IARDataTransmission ardataTransmission) {
        super.start(context, log, yuvCallback, ardataTransmission);
        startShareMemory();
    }

    private void startShareMemory() {
        log.i("开始创建yuv共享内存!!");
        try {
            memoryFile = new MemoryFile("yuv_memory", MEMORY_LENGTH);
        } catch (IOException e2) {
            e2.printStackTrace();
            log.i("创建yuv共享内存失败，message=" + e2.getMessage());
            yuvTransportManager.supportYuvInterface(false);
            return;
        }
        try {
            // getFileDescriptor is called by reflection because MemoryFile does not expose it
            // publicly; any failure, including its absence, is caught here.
            fileDescriptor = (FileDescriptor) MemoryFile.class.getDeclaredMethod("getFileDescriptor").invoke(memoryFile);
        } catch (Exception e) {
            e.printStackTrace();
            log.i("获取yuv共享内存getFileDescriptor失败，message=" + e.getMessage());
            log.i("" + e.getMessage());
            yuvTransportManager.supportYuvInterface(false);
            return;
        }

        // The camera must receive the descriptor before the int fd is read and the thread starts;
        // if it refuses, nothing else is set up.
        boolean sucess = setShareFD("android.hardware.Camera", fileDescriptor);
        if (!sucess) {
            log.i("调用setShareFD2失败");
            yuvTransportManager.supportYuvInterface(false);
            return;
        }
        try {
            log.i(fileDescriptor.toString());
            // getInt$ is read reflectively to get the raw descriptor number out of the
            // FileDescriptor.
            fd = (Integer) FileDescriptor.class.getDeclaredMethod("getInt$").invoke(fileDescriptor);
        } catch (Exception e) {
            e.printStackTrace();
            log.i("获取yuv共享内存fd失败，message=" + e.getMessage());
            yuvTransportManager.supportYuvInterface(false);
            return;
        }
        // Support is reported only after all four setup steps have succeeded.
        yuvTransportManager.supportYuvInterface(true);
        yuvTransportManager.setYuvServerConnection(PufangdaReceiver.this);
        mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        if (canPerformReceiveData) {
                            receiveData();
                        } else {
                            // The flag is checked again while holding the monitor: reStartYuvFrame
                            // sets it before notifying under the same lock, so a restart that
                            // lands between the outer check and wait is not missed.
                            synchronized (mThread) {
                                if (!canPerformReceiveData) {
                                    mThread.wait();
                                }
                            }
                        }
                        // Pauses 100 ms between polls, so a ready frame is noticed up to about
                        // that late; exceptions are printed and the loop goes on.
                        Thread.sleep(100);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mThread.start();
    }

    private void receiveData() throws IOException, RemoteException {

        byte[] data = new byte[16];
        // Each new MemoryFile stream starts at offset 0, so this reads the 16-byte header at the
        // start of the memory.
        InputStream inputStream = memoryFile.getInputStream();
        inputStream.read(data, 0, 16);
        // Byte 0 is the ready flag; any other value leaves the memory untouched until the next
        // poll.
        if (data[0] == 1) {
            // header
            byte format = data[1];
            byte orientation = data[2];

            // Width and height are little-endian 16-bit values at bytes 4-5 and 6-7; for example
            // bytes 0x80 and 0x07 give (7 << 8) | 0x80 = 1920.
            int width = ((data[5] << 8) | (data[4] & 0xFF));
            int height = ((data[7] << 8) | (data[6] & 0xFF));
            // 时间戳，未使用
            DataConvert.bytesToLong(data, 8);

            // An orientation of 0 is delivered as 1.
            if (orientation == 0)
                orientation = 1;
            // The frame starts right after the 16-byte header; for 1920 x 1080 its length is
            // 3110400 bytes.
            yuvTransportManager.deliverYuvFrame(fd, 16,
                    width * height * 3 / 2, format, width, height, orientation,
                    System.currentTimeMillis());

            // 标记该帧已读取
            data[0] = 0;
            // Only byte 0 is overwritten, through a fresh stream starting at offset 0, which hands
            // the buffer back for the next frame.
            OutputStream outputStream = memoryFile.getOutputStream();
            outputStream.write(data, 0, 1);
        }
    }

    /**
     * Looks up setShareFD2 by name among the declared methods of the named class and invokes it
     * through AshUtil with a null target, the descriptor, this class's name and the buffer flags.
     * Returns false for an empty class name or for any exception, and true otherwise.
     */
    private boolean setShareFD(String className, Object shareFd) {
        if (className == null || className.equals("")) {
            return false;
        }
        try {
            Method m = null;
            Class cl = Class.forName(className);
            Method[] ms = cl.getDeclaredMethods();
            for (int i = 0; ms != null && i < ms.length; i++) {
                if (ms[i].getName().equals("setShareFD2")) {
                    m = ms[i];
                    break;
                }
            }
            AshUtil.invokeMethod(null, m, shareFd, PufangdaReceiver.class.toString(), CAMERA_SHARE_BUFFER_RECORD | CAMERA_SHARE_BUFFER_CAMERA0);
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            log.i("设置共享内存句柄给系统失败（setShareFD2），message=" + e2.getMessage());
        }
        return false;
    }

    @Override
    public void reStartYuvFrame() {
        canPerformReceiveData = true;
        if (mThread == null) {
            return;
        }
        // Notifies under the thread's monitor so a reader parked in wait wakes and resumes
        // polling; before setup finishes mThread is null and only the flag is set.
        synchronized (mThread) {
            mThread.notify();
        }
    }

    @Override
    public void stopYuvFrame() {
        // Only clears the flag; the reader parks on its next loop pass, so a frame already being
        // read may still be delivered.
        canPerformReceiveData = false;
    }
}

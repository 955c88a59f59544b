/*
 * Maps a shared-memory region, passed as a ParcelFileDescriptor or as an open MemoryFile, and
 * reads frames from it. Each frame is a 20-byte little-endian header followed by a body.
 * newMemoryFile or ptrMemoryFile must run first; either one sets mMemoryFile and sizes mHead and
 * mBody. Each read() then copies the header, decodes it into the public fields through head(), and
 * copies the body, overwriting all of them. close() drops the mapping and both buffers, and the
 * static dup() turns a MemoryFile back into a ParcelFileDescriptor.
 */
package com.zallalor.coredvr;

import android.os.Build;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Share {

    /**
     * Header layout by byte offset: 0 flag, 1 tick, 2 fmt, 3 fps, 4-5 width, 6-7 height, 8-11
     * size, 12-19 timestamp, so 1+1+1+1+2+2+4+8 = 20.
     */
    private static final int HEAD = 20;
    private MemoryFile mMemoryFile;
    public byte[] mHead;
    public byte[] mBody;
    public int flag; //标志
    public int tick; //计数
    public int fmt;  //图像格式
    public int fps;  //帧率
    public int width; //宽 px
    public int height;//高 px
    public int size; //数据大小
    public long timestamp;//时间戳
    public int n;//read()读取到的字节数

    /**
     * Masking with 0xFF stops Java's signed bytes from sign-extending. For example, bytes 4-5 of
     * 0x80, 0x07 give width 0x80 | 0x0700 = 1920, where an unmasked 0x80 would read as -128.
     */
    private void head() { // 小端模式
        flag = (mHead[0] & 0xFF);
        tick = (mHead[1] & 0xFF);
        fmt = (mHead[2] & 0xFF);
        fps = (mHead[3] & 0xFF);
        width = ((mHead[4] & 0xFF)) | ((mHead[5] & 0xFF) << 8);
        height = ((mHead[6] & 0xFF)) | ((mHead[7] & 0xFF) << 8);
        size = ((mHead[8] & 0xFF)) | ((mHead[9] & 0xFF) << 8) | ((mHead[10] & 0xFF) << 16) | ((mHead[11] & 0xFF) << 24);
        // wrap() starts at position 12 over bytes 12-19, and the buffer must be switched from its
        // big-endian default before getLong().
        ByteBuffer bb = ByteBuffer.wrap(mHead, 12, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        timestamp = bb.getLong();
    }

    /**
     * 新创建MemoryFile
     */
    public boolean newMemoryFile(ParcelFileDescriptor pfd, int size) {
        if (pfd == null) {
            return false;
        }
        try {
            FileDescriptor fd = pfd.getFileDescriptor();

            // A throwaway one-byte MemoryFile is created only to obtain an instance and is closed
            // at once. Its internal fields are then pointed at the caller's descriptor by
            // reflection.
            MemoryFile memoryFile = new MemoryFile(null,1);
            memoryFile.close();

            // From SDK 27 the descriptor is wrapped in a SharedMemory through its non-public
            // constructor and mapped read-write, so the mapping covers the whole region and size
            // only sizes mBody. Below 27, mFD, mLength and mAddress are filled and native_mmap is
            // called with size.
            if(Build.VERSION.SDK_INT >= 27){
                Class<?> SharedMemory = Class.forName("android.os.SharedMemory");

                Constructor mConstructor = SharedMemory.getDeclaredConstructor(new Class[]{FileDescriptor.class});
                mConstructor.setAccessible(true);
                Object mSharedMemory = mConstructor.newInstance(new Object[]{fd});

                Method mMapMethod = SharedMemory.getDeclaredMethod("mapReadWrite");
                mMapMethod.setAccessible(true);
                Object mMapping = mMapMethod.invoke(mSharedMemory);

                Field mSharedMemoryField = MemoryFile.class.getDeclaredField("mSharedMemory");
                mSharedMemoryField.setAccessible(true);
                mSharedMemoryField.set(memoryFile, mSharedMemory);
                Field mMappingField1 = MemoryFile.class.getDeclaredField("mMapping");
                mMappingField1.setAccessible(true);
                mMappingField1.set(memoryFile,mMapping);

            } else {
                //mFD
                Field mFDField = MemoryFile.class.getDeclaredField("mFD");
                mFDField.setAccessible(true);
                mFDField.set(memoryFile, fd);

                //mLength
                Field mLengthField = MemoryFile.class.getDeclaredField("mLength");
                mLengthField.setAccessible(true);
                mLengthField.set(memoryFile, size);

                Method native_mmap_method = MemoryFile.class.getDeclaredMethod("native_mmap", FileDescriptor.class, int.class, int.class);
                native_mmap_method.setAccessible(true);
                Object address = native_mmap_method.invoke(memoryFile, fd, size, 1);

                Field mAddressField = MemoryFile.class.getDeclaredField("mAddress");
                mAddressField.setAccessible(true);
                mAddressField.set(memoryFile, address);
            }

            // Assigned only after every reflective step succeeded, so a failure leaves the
            // previous value in place.
            mMemoryFile = memoryFile;

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        } finally {
            if (mMemoryFile != null) {
                mHead = new byte[HEAD];
                // size must be at least HEAD. For example, size 100 gives a 20-byte head and an
                // 80-byte body; below 20 the array length is negative and the allocation throws.
                mBody = new byte[size - HEAD];
            }
        }
        return true;
    }

    /**
     * 传递已经打开的MemoryFile对象
     * 注意: 请调用close(), 这里不会设null !
     */
    public void ptrMemoryFile(MemoryFile memoryFile, int size) {
        mMemoryFile = memoryFile;
        if (mMemoryFile != null) {
            mHead = new byte[HEAD];
            mBody = new byte[size - HEAD];
        }
    }

    /**
     * 读内存文件
     */
    public boolean read() {
        if (mMemoryFile != null) {
            try {
                mMemoryFile.readBytes(mHead, 0, 0, mHead.length);
                head();
                // The body starts at region offset HEAD, and its count is min(mBody.length, size)
                // from the header just decoded. An 80-byte mBody therefore reads 50 bytes for size
                // 50 and 80 for size 200.
                n = mMemoryFile.readBytes(mBody, mHead.length, 0, Math.min(mBody.length, size));
                return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 关闭MemoryFile
     */
    public void close() {
        if (mMemoryFile != null) {
            try {
                mMemoryFile.close();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // Cleared even when close() throws, so read() then returns false.
                mMemoryFile = null;
            }
        }
        mHead = null;
        mBody = null;
    }

    /**
     * MemoryFile 获取ParcelFileDescriptor
     */
    public static ParcelFileDescriptor dup(MemoryFile memoryFile) {
        if (memoryFile != null) {
            try {
                Method getFileDescriptor = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
                FileDescriptor fd = (FileDescriptor) getFileDescriptor.invoke(memoryFile);
                // dup() makes a new descriptor for the same region; the caller must close the
                // returned one separately from the MemoryFile.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd);
                return pfd;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}

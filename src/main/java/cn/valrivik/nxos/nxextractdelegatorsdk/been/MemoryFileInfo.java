/*
 * Holds a file descriptor received from another process together with the buffer size announced
 * for it, and hands out one input stream over that descriptor. The stream is rewound to the start
 * each time it is requested, so callers read at offsets measured from the beginning of the file.
 * The owner must call close when finished, which releases both the stream and the
 * ParcelFileDescriptor.
 */
package cn.valrivik.nxos.nxextractdelegatorsdk.been;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import cn.valrivik.nxos.nxextractdelegatorsdk.utils.LogUtil;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class MemoryFileInfo {

    private static final String TAG = MemoryFileInfo.class.getSimpleName();

    private FileInputStream mInputStream;

    private int mBufferSize;

    private FileDescriptor mFd;

    private ParcelFileDescriptor mParcelDescriptor;

    public MemoryFileInfo(ParcelFileDescriptor parcelFileDescriptor,int bufferSize){
        mParcelDescriptor = parcelFileDescriptor;
        mBufferSize = bufferSize;
        if(mParcelDescriptor != null){
            // With a null descriptor, mFd stays null and getInputStream returns null.
            mFd = mParcelDescriptor.getFileDescriptor();
        }
    }

    public int getBufferSize() {
        return mBufferSize;
    }


    public FileInputStream getInputStream() {
        // The same stream is reused across calls and reads from the descriptor's current position,
        // so seeking to 0 first makes every caller's skip and read start at the file's beginning.
        // A failed seek is only logged, and reading then continues from wherever the position was
        // left.
        if(mFd != null) {
            try {
                //seek offset,
                Os.lseek(mFd, 0, OsConstants.SEEK_SET);
            } catch (ErrnoException e) {
                LogUtil.e(TAG, "Os.lseek error : " + e.getMessage());
            }
        }

        // The stream is created lazily on the first request and then reused.
        if(mInputStream == null){
            if(mFd != null){
                mInputStream = new FileInputStream(mFd);
            }
        }

        return mInputStream;
    }

    //关闭fd和读取文件流
    public void close() {
        LogUtil.d(TAG, "close");
        if(mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close inputStream error : " + e.getMessage());
            }
        }
        if(mParcelDescriptor != null) {
            try {
                mParcelDescriptor.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close fd error : " + e.getMessage());
            }
        }
    }
}

/*
 * Links a frame source reached through IARDataTransmission to a YuvTransportManager. start sets
 * the source up at 1920x1080 and sFrame frames per second and fetches its shared-memory
 * descriptor. In active mode it also runs a pacing thread that calls readData while isBegin is
 * set. reStartYuvFrame and stopYuvFrame flip isBegin and start or stop the source.
 * dataTransmission forwards each reported region of the shared memory to the manager by descriptor
 * number.
 */
package com.autonavi.socol.yuvshare;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;

import com.autonavi.socol.log.AbstractLogger;

public class ARTransmission extends BaseYuvReceiver {
	IARDataTransmission mARDataTransmission;
    static final int sFrame = 20;
    Thread mThread;
    
    /**
     * Stays null when the source could not allocate memory; dataTransmission then tries to fetch
     * it again on every call until it is non-null.
     */
    volatile ParcelFileDescriptor fileDescriptor = null;
    /**
     * volatile because reStartYuvFrame and stopYuvFrame write it on the caller's thread while the
     * pacing thread polls it.
     */
    volatile boolean isBegin = false;

	@Override
	public void start(Context context, final AbstractLogger abstractLogger,
					  IYuvCallback yuvCallback, IARDataTransmission mARDataTransmission) {
		super.start(context, abstractLogger, yuvCallback,mARDataTransmission);
		this.mARDataTransmission = mARDataTransmission;
		try {
			mARDataTransmission.init(1920, 1080);
			mARDataTransmission.setFrameRate(sFrame);

			fileDescriptor = mARDataTransmission.getParcelFileDescriptor();
			if(fileDescriptor == null)  {
				abstractLogger.i("内存不足 分配失败 fileDescriptor == null");
			}else {
				abstractLogger.i("fileDescriptor 创建成功");
				yuvTransportManager.supportYuvInterface(true);
			}
			
			mARDataTransmission.getParcelFileLength();
			
			if(mARDataTransmission.isActiveMode()) {
				mARDataTransmission.setDataTransmissionCallback();
				mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// With sFrame at 20 this is 1000/20 = 50 ms. If 30 ms have passed since
						// lastTime the thread sleeps 20 ms; once 50 ms or more have passed it
						// resets lastTime and does at most one read.
						int frameDetal = 1000/sFrame;
						abstractLogger.i("frameDetal:" + frameDetal);
						long lastTime = SystemClock.elapsedRealtime();
						while (true) {
							long now = SystemClock.elapsedRealtime();
							int diff = (int) (now - lastTime);
							if (diff < frameDetal) {
								try {
									Thread.sleep(frameDetal - diff);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								lastTime = now;
								if(isBegin) {
									// 已开始时才按帧间隔读取数据
									try {
										ARTransmission.this.mARDataTransmission.readData();
									} catch (RemoteException e) {
										abstractLogger.i("e="+e.toString());
										e.printStackTrace();
									}
								}
							}
						}
					}});
				mThread.start();
			}
			
			// Registration with the manager comes last, so a RemoteException from any earlier step
			// skips it.
			yuvTransportManager.setYuvServerConnection(ARTransmission.this);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

    @Override
    public void reStartYuvFrame() {
        log.i("reStartYuvFrame");
        isBegin = true;
        try {
        	mARDataTransmission.start();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void stopYuvFrame() {
        log.i("stopYuvFrame");
        isBegin=false;
        try {
        	mARDataTransmission.stop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

	@Override
	public void dataTransmission(int offset, int length, int rotate, int width,
			int height) {
		 // 组装发送的YUV数据
        long beginTimeMillis= System.currentTimeMillis();
        if (yuvTransportManager == null) {
            log.i("dataTransmission yuvTransportManager == null");
        } else {
            if (fileDescriptor == null) {
                log.i("dataTransmission  getParcelFileDescriptor == null");
				try {
					fileDescriptor=mARDataTransmission.getParcelFileDescriptor();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
                if (fileDescriptor != null) {
                    log.i("dataTransmission supportYuvInterface(true)");
                    yuvTransportManager.supportYuvInterface(true);
                }
            }
            if (fileDescriptor == null) {
                log.i("dataTransmission fileDescriptor == null");
            }else{
            	// The frame is stamped with the time taken on entry to this method, and the flag
            	// passed is 4.
            	yuvTransportManager.deliverYuvFrame(fileDescriptor.getFd(), offset, length, rotate, width, height, 4, beginTimeMillis);
            }
        }

	}
}

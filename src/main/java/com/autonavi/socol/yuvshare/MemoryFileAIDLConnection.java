/*
 * Binds to a YUV service by intent action. On connection it configures the service for 1920x1080
 * at 20 fps and maps the returned shared memory into a MemoryFile of the reported length. It then
 * registers a callback that hands each announced region, copied, to YuvTransportManager. A
 * disconnect unbinds and schedules a rebind 30 seconds later through a main-looper Handler, up to
 * a fixed count. While disconnected, pause and resume are skipped.
 */
package com.autonavi.socol.yuvshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.MemoryFile;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.autonavi.socol.IAidlDataCallback;
import com.autonavi.socol.ISocolYuvAidlInterface;
import com.autonavi.socol.log.AbstractLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives frames from the com.symevo.YUV service over AIDL, copying each from mapped shared memory
 * into a byte array.
 */
public class MemoryFileAIDLConnection extends BaseYuvReceiver implements ServiceConnection {

	private static final int SERVICE_CONNECTION_RETRY_COUNT = 10;
	private static final int SERVICE_CONNECTION_RETRY_INTERVAL = 30000;	// 30秒
	private static final int TAG_CONNECTYUVSERVICE_MSG = 4;
	
	/**
	 * Static, so disconnects from every instance add to one count. With the limit of 10,
	 * disconnects 1 through 10 schedule a rebind and the 11th and later do not.
	 */
	private static int mServiceConnectionRetryCount;
	
	private Handler handler;
	private ISocolYuvAidlInterface iMemoryAidlInterface;
	private IAidlDataCallback mAidlDataCallback;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			iMemoryAidlInterface = ISocolYuvAidlInterface.Stub
					.asInterface(service);
			
			iMemoryAidlInterface.init(1920, 1080, 20);
			
			ParcelFileDescriptor fileDescriptor = iMemoryAidlInterface.getParcelFileDescriptor();
			if(fileDescriptor == null)  {
				log.i("内存不足 分配失败 fileDescriptor == null");
			}else {
				log.i("fileDescriptor 创建成功");
				yuvTransportManager.supportYuvInterface(true);
			}
			
			final int parcelFileLength = iMemoryAidlInterface.getParcelFileLength();
			
			// Any exception during setup, including a null descriptor reaching this line, is
			// logged and leaves the callback unregistered.
			final MemoryFile memoryFile = AshUtil.getAshByFileDescriptor(fileDescriptor.getFileDescriptor(), parcelFileLength);
			log.i("onServiceConnected length="+parcelFileLength);
			mAidlDataCallback = new IAidlDataCallback.Stub() {
				@Override
				public void callback(int offset, int length, int rotate, int width, int height) throws RemoteException {
					// 接收时间
					long recvTime= System.currentTimeMillis();
					// Comparing length with parcelFileLength - offset, rather than offset + length
					// with parcelFileLength, avoids int overflow once offset is known to be
					// non-negative. With a length of 100, offset 90 and length 20 are rejected
					// since 20 > 10.
					if (offset < 0 || length < 0 || length > parcelFileLength - offset) {
						log.i("callback length out of range, offset=" + offset + " length=" + length + " parcelFileLength=" + parcelFileLength);
						return;
					}
					// A new stream per callback starts at position 0, so skip(offset) lands on the
					// start of the region.
					InputStream inputStream=memoryFile.getInputStream();
					byte[] bytes = new byte[length];
					try {
						inputStream.skip(offset);
						inputStream.read(bytes, 0, length);
						// The copy is sent with flag 4 and the receive time taken on entry, not a
						// time supplied by the service.
						yuvTransportManager.deliverYuvFrameBytes(bytes, length, rotate, width, height, 4, recvTime);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			
			iMemoryAidlInterface.setCallback(mAidlDataCallback);
			// Reached only after the callback is set, so a failure anywhere above leaves the
			// manager without this connection.
			yuvTransportManager.setYuvServerConnection(this);
			
		} catch (Exception e) {
			log.i("onServiceConnected failed: " + e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		log.i("onServiceDisconnected:"+name.getPackageName());
		iMemoryAidlInterface = null;
		if (mContext != null) {
			mContext.unbindService(this);
		}
		mServiceConnectionRetryCount++;
		if (mServiceConnectionRetryCount <= SERVICE_CONNECTION_RETRY_COUNT) {
			// The delayed message is handled by the Handler created in start, which calls
			// bindService again; start must therefore have run before any disconnect.
			handler.sendEmptyMessageDelayed(TAG_CONNECTYUVSERVICE_MSG, SERVICE_CONNECTION_RETRY_INTERVAL);
		}
		log.i("服务yuv service主动断开,重试次数为:"+mServiceConnectionRetryCount);
	}
	
	@Override
	public void start(Context context, AbstractLogger abstractLogger, IYuvCallback yuvCallback,IARDataTransmission mARDataTransmission) {
		super.start(context, abstractLogger, yuvCallback,mARDataTransmission);
		// Created once per instance on the context's main looper, so rebind attempts run on the
		// main thread whichever thread called start.
		if(handler == null){
			handler = new Handler(mContext.getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					if(TAG_CONNECTYUVSERVICE_MSG == msg.what){
						bindService();
					}
				}
			};
		}
		
		bindService();
	}
	
	private void bindService() {
		Intent intent = AshUtil.getIntentByAction("com.symevo.YUV", mContext);
		// With no intent, nothing is bound, onServiceConnected never runs and support stays false.
		if(intent != null){
			log.i("bind service com.symevo.YUV!");
			mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}else{
			log.i("unsurport com.symevo.YUV interface!");
		}
	}

	@Override
	public synchronized void reStartYuvFrame() {
		// Both frame-control methods are synchronized on this object and do nothing while
		// disconnected, because onServiceDisconnected sets the interface to null.
		if (iMemoryAidlInterface != null) {
			try {
				iMemoryAidlInterface.setStatus(0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public synchronized void stopYuvFrame() {
		if (iMemoryAidlInterface != null) {
			try {
				iMemoryAidlInterface.setStatus(-1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

}

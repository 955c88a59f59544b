/*
 * Acts as both the YUV receiver and its own service connection. start makes a main-looper handler
 * once and binds to the service found for an action. On connect it asks the service to set up 1920
 * x 1080 sharing, fetches the descriptor and registers a frame callback that passes each frame's
 * offset, length and size to deliverYuvFrame with that one descriptor. On disconnect the interface
 * is dropped, the binding released, and a rebind scheduled 30 seconds later for the first ten
 * disconnects. Pause and resume reach the service as status values while it is connected.
 */
package com.autonavi.socol.yuvshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.autonavi.socol.IAidlDataCallback;
import com.autonavi.socol.ISocolYuvAidlInterface;
import com.autonavi.socol.log.AbstractLogger;

/**
 * 功能：1.连接服务端 2.获取共享内存句柄 3.注册回调 4.调用YuvTransportManager deliverYuvFrame方法
 */
public class SymevoServiceConnection extends BaseYuvReceiver implements ServiceConnection {

	// 服务端主动断开连接后，重连的次数
	private static int mServiceConnectionRetryCount = 0;
	// 服务端主动断开连接后，重连的间隔时间30s
	private static final int SERVICE_CONNECTION_RETRY_INTERVAL = 30000;
	// 服务端主动连接断开后，最大重连次数
	private static final int SERVICE_CONNECTION_RETRY_COUNT = 10;
	/**
	 * 重新绑定服务的消息
	 */
	private static final int TAG_CONNECTYUVSERVICE_MSG = 4;
	/**
	 * Null before the first connection and after a disconnect, which makes reStartYuvFrame and
	 * stopYuvFrame do nothing.
	 */
	private ISocolYuvAidlInterface iMemoryAidlInterface;
	private IAidlDataCallback mAidlDataCallback;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			iMemoryAidlInterface = ISocolYuvAidlInterface.Stub.asInterface(service);
			// init runs before the descriptor is requested.
			iMemoryAidlInterface.init(1920, 1080, 20);
			final ParcelFileDescriptor fileDescriptor = iMemoryAidlInterface.getParcelFileDescriptor();
			// Support is switched on only when a descriptor arrives; the length query, callback
			// and registration run either way.
			if (null == fileDescriptor) {
				log.i("内存不足 分配失败 fileDescriptor == null");
			} else {
				log.i("fileDescriptor 创建成功");
				yuvTransportManager.supportYuvInterface(true);
			}
			// The length is only logged.
			final int length = iMemoryAidlInterface.getParcelFileLength();
			log.i("onServiceConnected length=" + length);
			mAidlDataCallback = new IAidlDataCallback.Stub() {
				@Override
				public void callback(int offset, int length, int rotate, int width, int height) throws RemoteException {
					final long time  = System.currentTimeMillis();
					// The descriptor captured at connect time is used for every frame; a fixed 4
					// fills the seventh argument.
					yuvTransportManager.deliverYuvFrame(fileDescriptor.getFd(), offset, length, rotate, width, height, 4, time);
				}
			};
			iMemoryAidlInterface.setCallback(mAidlDataCallback);
			// The transport manager learns of this receiver only after the callback is registered.
			yuvTransportManager.setYuvServerConnection(SymevoServiceConnection.this);
		} catch (Exception e) {
			log.i("onServiceConnected failed: " + e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		log.i("onServiceDisconnected:" + name.getPackageName());
		// Cleared first so pause and resume calls made after this point do nothing.
		iMemoryAidlInterface = null;
		if(null != mContext){
			mContext.unbindService(this);
		}
		// The counter is static and nothing here resets it; once it passes 10 disconnects, only
		// the log line follows.
		mServiceConnectionRetryCount++;
		if (mServiceConnectionRetryCount <= SERVICE_CONNECTION_RETRY_COUNT) {
			handler.sendEmptyMessageDelayed(TAG_CONNECTYUVSERVICE_MSG,
					SERVICE_CONNECTION_RETRY_INTERVAL);
		}
		log.i("服务yuv service主动断开,重试次数为:" + mServiceConnectionRetryCount);
	}

	private Handler handler = null;
	@Override
	public void start(Context context, AbstractLogger log, IYuvCallback yuvCallback, IARDataTransmission ardataTransmission) {
		super.start(context, log, yuvCallback, ardataTransmission);
		// The handler is created only once, so a repeated start reuses it.
		if(handler == null) {
			handler = new Handler(mContext.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case TAG_CONNECTYUVSERVICE_MSG:
						bindService();
						break;
					default:
						break;
					}
				}
			};
		}
		bindService();
	}

	/**
	 * 绑定YUV视频内存共享服务
	 */
	private void bindService() {
		// 先建立连接
		Intent intentService = AshUtil.getIntentByAction("com.symevo.YUV", mContext);
		// A null intent means nothing is bound, and since retries come only from
		// onServiceDisconnected, none is scheduled either.
		if (intentService != null) {
			log.i("bind service " + "com.symevo.YUV" + "!");
			mContext.bindService(intentService, this, Context.BIND_AUTO_CREATE);
		} else {
			log.i("unsurport " + "com.symevo.YUV" + " interface!");
		}
	}

	@Override
	public synchronized void reStartYuvFrame() {
		if (null != iMemoryAidlInterface) {
			try {
				// Restart sends status 0 and stop sends -1; both methods are synchronized, so the
				// two calls are not sent at the same time.
				iMemoryAidlInterface.setStatus(0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void stopYuvFrame() {
		if (null != iMemoryAidlInterface) {
			try {
				iMemoryAidlInterface.setStatus(-1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}

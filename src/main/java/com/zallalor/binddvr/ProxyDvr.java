/*
 * Gives a client an IDvr object whose requests are forwarded over Binder to a bound IDvrService,
 * and whose service events come back as typed callbacks and IDvrListener calls. create starts a
 * thread that builds the proxy and hands it to the caller, who waits for it. That thread then runs
 * a Looper until release quits it, and afterwards detaches the listener and the share stubs. Each
 * request carries mServiceId, the id the service returned from connect; while that id is 0 or no
 * service is bound, requests do nothing and return null, 0 or false. Events arrive in
 * ProxyCallback or in the two share stubs, which pass them on only while the proxy exists and, for
 * most events, only while it is connected. Frames arrive through shared memory wrapped in Share
 * objects, which exist from an opened event until the matching closed event or shutdown.
 */
package com.zallalor.binddvr;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.zallalor.coredvr.DvrConfig;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.IDvr;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;
import com.zallalor.coredvr.Share;
import com.zallalor.coredvr.callback.IDvrListener;
import com.zallalor.coredvr.callback.OnCaptureMjpegCompletionCallback;
import com.zallalor.coredvr.callback.OnCaptureVideoCompletionCallback;
import com.zallalor.coredvr.callback.OnConnectedCallback;
import com.zallalor.coredvr.callback.OnDisconnectedCallback;
import com.zallalor.coredvr.callback.OnDownloadFileCompletionCallback;
import com.zallalor.coredvr.callback.OnDownloadFileErrorCallback;
import com.zallalor.coredvr.callback.OnDownloadFilePreparedCallback;
import com.zallalor.coredvr.callback.OnDownloadFileProgressCallback;
import com.zallalor.coredvr.callback.OnDownloadThumbnailCompletionCallback;
import com.zallalor.coredvr.callback.OnDownloadThumbnailErrorCallback;
import com.zallalor.coredvr.callback.OnDownloadThumbnailPreparedCallback;
import com.zallalor.coredvr.callback.OnDvrRecordingCallback;
import com.zallalor.coredvr.callback.OnDvrSettingsCallback;
import com.zallalor.coredvr.callback.OnDvrStatusCallback;
import com.zallalor.coredvr.callback.OnExceptionCallback;
import com.zallalor.coredvr.callback.OnFirmwareEditionCallback;
import com.zallalor.coredvr.callback.OnFirmwareVersionCallback;
import com.zallalor.coredvr.callback.OnFormatTFCompletionCallback;
import com.zallalor.coredvr.callback.OnFormatTFPreparedCallback;
import com.zallalor.coredvr.callback.OnInitializedCallback;
import com.zallalor.coredvr.callback.OnLoadPlaybackCompletionCallback;
import com.zallalor.coredvr.callback.OnLoadPlaybackErrorCallback;
import com.zallalor.coredvr.callback.OnLoadPlaybackExitCallback;
import com.zallalor.coredvr.callback.OnLoadPlaybackPreparedCallback;
import com.zallalor.coredvr.callback.OnPlaybackPausedCallback;
import com.zallalor.coredvr.callback.OnPlaybackPlayingCallback;
import com.zallalor.coredvr.callback.OnPlaybackStartedCallback;
import com.zallalor.coredvr.callback.OnPlaybackStoppedCallback;
import com.zallalor.coredvr.callback.OnReviewHistoryCallback;
import com.zallalor.coredvr.callback.OnShareSrcClosedCallback;
import com.zallalor.coredvr.callback.OnShareSrcOpenedCallback;
import com.zallalor.coredvr.callback.OnShareSrcUpdatedCallback;
import com.zallalor.coredvr.callback.OnShareSrcUpdatedNotifyCallback;
import com.zallalor.coredvr.callback.OnShareYUVClosedCallback;
import com.zallalor.coredvr.callback.OnShareYUVOpenedCallback;
import com.zallalor.coredvr.callback.OnShareYUVUpdatedCallback;
import com.zallalor.coredvr.callback.OnShareYUVUpdatedNotifyCallback;
import com.zallalor.coredvr.callback.OnSizedCallback;
import com.zallalor.coredvr.callback.OnUpgradeErrorCallback;
import com.zallalor.coredvr.callback.OnUpgradeExecuteCallback;
import com.zallalor.coredvr.callback.OnUpgradeReadyCallback;
import com.zallalor.coredvr.callback.OnUpgradeUploadCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds the binding (mService), the current and the remembered service id, one optional receiver
 * per event, and the two Share buffers. The constructor is private, so instances come only from
 * create. ProxyCallback.run builds each instance and wires its listener and stubs.
 */
public class ProxyDvr extends AbstractProxy implements IDvr {
	private static final String TAG = "ProxyDvr";
	/**
	 * Compile-time switch: with false, every Log.d guarded by it is a dead branch the compiler
	 * drops, so the logging costs nothing at run time.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Keys handed to the base class's loadGetBoolean and loadSetBoolean by the four sync-by-proxy
	 * accessors below.
	 */
	private static interface What {
		public static final String GET_SYNC_TIME_BY_PROXY = "get_sync_time_by_proxy";
		public static final String SET_SYNC_TIME_BY_PROXY = "set_sync_time_by_proxy";

		public static final String GET_SYNC_GPS_BY_PROXY = "get_sync_gps_by_proxy";
		public static final String SET_SYNC_GPS_BY_PROXY = "set_sync_gps_by_proxy";

	}

	/**
	 * Values for the NAME entry of the Bundles sent through bundleAny; each such call puts one of
	 * these under NAME next to the keys of its own operation.
	 */
	private static interface Any {
		public static final String NAME = "name";
		public static final String SYNC_TIME = "sync_time";
		public static final String SYNC_GPS = "sync_gps";
		public static final String REVIEW_HISTORY = "review_history";
		public static final String UPGRADE = "upgrade";
	}

	/**
	 * Command ids passed as the first argument of cmdAny. The ones written in hex with the top bit
	 * set are negative as Java ints and are passed through unchanged.
	 */
	private static interface Cmd {
		public static final int CMD_ID_START_RECORD = 1; /* 开始录像 */
		public static final int CMD_ID_STOP_RECORD = 2; /* 停止录像 */
		public static final int CMD_ID_SNAPSHOT = 3; /* 抓拍 */
		public static final int CMD_ID_START_PLAYBACK = 6; /* 开始回放 */
		public static final int CMD_ID_STOP_PLAYBACK = 8; /* 停止回放 */
		public static final int CMD_ID_SOS_RECORD = 0x80000004; /* SOS录像 */
		public static final int CMD_ID_FORMAT_TF = 0x80000011; /* 格式化TF */
		public static final int CMD_ID_TURN_PLAYBACK = 0x80000007; /*
																 * 回放暂停播放
																 */
		public static final int CMD_ID_EXIT_PLAYBACK = 0x80000001; /* 退出回放 */
		public static final int CMD_ID_LOAD_PLAYBACK = 0x80000005; /* 载入回放 */
		public static final int CMD_ID_LOCK_PLAYBACK = 21; /* 加锁文件 */
		public static final int CMD_ID_UNLOCK_PLAYBACK = 22; /* 解锁文件 */
		public static final int CMD_ID_REVERSE = 0x80000025; /* 打开或关闭倒车功能 */
		public static final int CMD_ID_AUDIO_SWITCH = 13; /* 打开或关闭录音功能 */
		public static final int CMD_ID_GPS_SWITCH = 33; /* 打开或关闭gps功能 */
		public static final int CMD_ID_BRIGHTNESS = 0x80000027; /* 设置屏幕亮度 */
		public static final int CMD_ID_RECORD_TIME = 0x8000000C; /* 设置录像时长 */
		public static final int CMD_ID_CHANGE_POSITION = 34; /* 切换当前录像编码 */
		public static final int CMD_ID_SEEK_PLAYBACK = 48; /* 设置回放进度 */
		public static final int CMD_ID_DELETE_PLAYBACK = 20; /* 删除档案 */
		public static final int CMD_ID_DOWNLOAD_FILE = 35; /* 下载文件 */
		public static final int CMD_ID_DOWNLOAD_THUMBNAIL = 57; /* 下载缩略图 */
	}

	/**
	 * Binder stub registered through openShareSrc and removed through closeShareSrc. It forwards
	 * to the proxy through mHandler, which the looper thread clears at shutdown, so later calls
	 * from the service are dropped.
	 */
	private static final class ShareSrcCallback extends IShareSrcCallback.Stub {
		/**
		 * Not final, because ProxyCallback.run sets it to null after Looper.loop returns; that
		 * turns every method of this stub into a no-op.
		 */
		private ProxyDvr mHandler;

		public ShareSrcCallback(final ProxyDvr handler) {
			mHandler = handler;
		}

		/**
		 * fd, len and the format fields go unchanged to handleOnShareSrcOpened, which maps memory
		 * only when no source Share is open yet.
		 */
		@Override
		public void onShareSrcOpened(ParcelFileDescriptor fd, int len, int fmt, int fps, int width, int height)
				throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareSrcOpened(...)");

			// Null once the proxy has been torn down, so events still in flight from the service
			// are ignored.
			if (mHandler != null) {
				mHandler.handleOnShareSrcOpened(fd, len, fmt, fps, width, height);
			}
		}

		/**
		 * Forwards to handleOnShareSrcClosed, which closes and clears mShareSrc before notifying
		 * anyone.
		 */
		@Override
		public void onShareSrcClosed() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareSrcClosed()");

			if (mHandler != null) {
				mHandler.handleOnShareSrcClosed();
			}
		}

		/**
		 * Carries no data; handleOnShareSrcUpdated decides whether to read the frame from shared
		 * memory or only send a notification.
		 */
		@Override
		public void onShareSrcUpdated() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareSrcUpdated()");

			if (mHandler != null) {
				mHandler.handleOnShareSrcUpdated();
			}
		}
	}

	/**
	 * Same forwarding as ShareSrcCallback, for the second buffer, which is registered with
	 * openShareYUV and kept in mShareYUV.
	 */
	private static final class ShareYUVCallback extends IShareYUVCallback.Stub {
		private ProxyDvr mHandler;

		public ShareYUVCallback(final ProxyDvr handler) {
			mHandler = handler;
		}

		/**
		 * Passes the descriptor and frame description to handleOnShareYUVOpened; a second open
		 * while mShareYUV is set is ignored there.
		 */
		@Override
		public void onShareYUVOpened(ParcelFileDescriptor fd, int len, int fmt, int fps, int width, int height)
				throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareYUVOpened(...)");

			// A null check, as in the source stub, so a call arriving after shutdown does nothing.
			if (mHandler != null) {
				mHandler.handleOnShareYUVOpened(fd, len, fmt, fps, width, height);
			}
		}

		/**
		 * Leads to mShareYUV being closed and cleared before the closed callback and the listener
		 * run.
		 */
		@Override
		public void onShareYUVClosed() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareYUVClosed()");

			if (mHandler != null) {
				mHandler.handleOnShareYUVClosed();
			}
		}

		/**
		 * handleOnShareYUVUpdated reads the frame only if a full frame callback is set.
		 */
		@Override
		public void onShareYUVUpdated() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareYUVUpdated()");

			if (mHandler != null) {
				mHandler.handleOnShareYUVUpdated();
			}
		}
	}

	/**
	 * Does two jobs. As a Runnable it is the body of the proxy's own thread, and as an
	 * IDvrServiceCallback stub it receives the service events and relays them to mHandler. Each
	 * relay calls the event's own callback field first and then the IDvrListener, so a client may
	 * use either or both.
	 */
	private static final class ProxyCallback extends IDvrServiceCallback.Stub implements Runnable {
		/**
		 * The three constructor arguments are kept only until run builds the proxy; run then sets
		 * them to null, so this object stops holding the Context.
		 */
		private Context mContext;
		private String mServicePackageName;
		private IDvrListener mDvrListener;
		/**
		 * Monitor guarding the publication and teardown of mHandler; getHandler waits on it, and
		 * run calls notifyAll after each change.
		 */
		private final Object mSync = new Object();
		/**
		 * Set once inside run and set to null when the loop ends. The event methods read it
		 * without the lock and check it for null first.
		 */
		private ProxyDvr mHandler;

		private ProxyCallback(final Context context, final String servicePackageName, final IDvrListener dvrListener) {
			mContext = context;
			mServicePackageName = servicePackageName;
			mDvrListener = dvrListener;
		}

		/**
		 * Blocks the creator until run has published the proxy. The outer check skips locking once
		 * the proxy exists. The inner check under mSync avoids waiting when run published between
		 * the two checks, because its notifyAll has already been sent. An interrupt ends the wait,
		 * and whatever mHandler then holds, possibly null, is returned.
		 */
		private IDvr getHandler() {
			if (mHandler == null) {
				synchronized (mSync) {
					if (mHandler == null) {
						try {
							mSync.wait();
						} catch (final InterruptedException ignored) {
						}
					}
				}
			}
			return mHandler;
		}

		/**
		 * Runs on the thread started by create. Looper.prepare comes first because Looper.loop
		 * needs a looper on this thread, and the proxy is built only after that looper exists. The
		 * proxy is published under the lock, and the thread then loops until release quits the
		 * looper; everything after Looper.loop is the shutdown path.
		 */
		@Override
		public void run() {
			Looper.prepare();

			synchronized (mSync) {
				// Passes IDvrService's class name to the base constructor as the service class to
				// bind.
				mHandler = new ProxyDvr(mContext, mServicePackageName, IDvrService.class.getName());
				mHandler.mDvrListener = mDvrListener;
				// The three stubs are wired here, not in the proxy's constructor: this object
				// serves as the main service callback, and each share stub is given a back
				// reference to the new proxy.
				mHandler.mServiceCallback = this;
				mHandler.mShareSrcCallback = new ShareSrcCallback(mHandler);
				mHandler.mShareYUVCallback = new ShareYUVCallback(mHandler);
				// Drops the references handed in from create, now that the proxy holds what it
				// needs.
				mContext = null;
				mServicePackageName = null;
				mDvrListener = null;
				// Wakes the creator blocked in getHandler, which now finds mHandler set.
				mSync.notifyAll();
			}

			// Blocks here, serving this thread's message queue, until release quits the looper.
			Looper.loop();

			// The listener and stubs are detached first. The shares below are then closed with
			// Share.close directly, so no closed callback or listener call is made for them.
			synchronized (mSync) {
				mHandler.mDvrListener = null;
				mHandler.mServiceCallback = null;
				// Clearing the stub's back reference makes any later call from the service on this
				// stub return at once.
				if (mHandler.mShareSrcCallback != null) {
					((ShareSrcCallback) mHandler.mShareSrcCallback).mHandler = null;
					mHandler.mShareSrcCallback = null;
				}
				if (mHandler.mShareYUVCallback != null) {
					((ShareYUVCallback) mHandler.mShareYUVCallback).mHandler = null;
					mHandler.mShareYUVCallback = null;
				}
				// A share still open is closed here, as a close the service sends later finds no handler.
				final Share src = mHandler.mShareSrc, yuv = mHandler.mShareYUV;
				if (src != null) {
					src.close();
				}
				if (yuv != null) {
					yuv.close();
				}
				// From here on, every event method of this object sees null and returns, and
				// getHandler would return null.
				mHandler = null;
				mSync.notifyAll();
			}
		}

		/**
		 * The service reports the id it assigned. The id is stored even when it is 0, but only a
		 * non-zero id notifies the connected callback and the listener. Clearing mServiceOld keeps
		 * a later rebind from reconnecting with a stale saved id.
		 */
		@Override
		public void onConnected(int id) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onConnected(...): " + id);

			if (mHandler != null) {
				mHandler.mServiceId = id;
				mHandler.mServiceOld = 0; /* force */
				if (mHandler.mServiceId != 0) {
					if (mHandler.mOnConnectedCallback != null) {
						mHandler.mOnConnectedCallback.onConnect(mHandler);
					}
					if (mHandler.mDvrListener != null) {
						mHandler.mDvrListener.onConnected(mHandler);
					}
				}
			}
		}

		@Override
		public void onDisconnected(int id) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDisconnected(...): " + id);

			// Acts only while connected, so a repeated disconnect report notifies once. Unlike
			// handleOnServiceDisconnected, it also clears mServiceOld, so no automatic reconnect
			// follows a disconnection the service reported itself.
			if (mHandler != null && mHandler.mServiceId != 0) {
				mHandler.mServiceId = 0;
				mHandler.mServiceOld = 0; /* force */
				if (mHandler.mOnDisconnectedCallback != null) {
					mHandler.mOnDisconnectedCallback.onDisconnected(mHandler);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDisconnected(mHandler);
				}
			}
		}

		/** sized */

		@Override
		public void onSized(int width, int height) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onSized(...): " + width + ", " + height);

			// Width and height go to both receivers as received. Nothing is stored, so getWidth
			// and getHeight still ask the service each time.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnSizedCallback != null) {
					mHandler.mOnSizedCallback.onSized(mHandler, width, height);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onSized(mHandler, width, height);
				}
			}
		}

		/** share src **/

		@Override
		public void onShareSrcOpened(ParcelFileDescriptor fd, int len, int fmt, int fps, int width, int height)
				throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareSrcOpened(...)");

			// Share events can also arrive on this main callback, and they end in the same handle
			// methods as the share stubs. There is no mServiceId check here: memory is mapped or
			// released even while disconnected, and only the notifications inside the handle
			// methods depend on the id.
			if (mHandler != null) {
				mHandler.handleOnShareSrcOpened(fd, len, fmt, fps, width, height);
			}
		}

		@Override
		public void onShareSrcClosed() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareSrcClosed()");

			// Closing goes through the same null-guarded path as the stub, so a close for a share
			// that is not open does nothing.
			if (mHandler != null) {
				mHandler.handleOnShareSrcClosed();
			}
		}

		@Override
		public void onShareSrcUpdated() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareSrcUpdated()");

			// An update while no source Share is open, or while disconnected, is dropped in
			// handleOnShareSrcUpdated.
			if (mHandler != null) {
				mHandler.handleOnShareSrcUpdated();
			}
		}

		/** share yuv **/

		@Override
		public void onShareYUVOpened(ParcelFileDescriptor fd, int len, int fmt, int fps, int width, int height)
				throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareYUVOpened(...)");

			// The first YUV open received by either route creates mShareYUV; later opens are
			// ignored until it is closed.
			if (mHandler != null) {
				mHandler.handleOnShareYUVOpened(fd, len, fmt, fps, width, height);
			}
		}

		@Override
		public void onShareYUVClosed() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareYUVClosed()");

			// Same close path as ShareYUVCallback.onShareYUVClosed.
			if (mHandler != null) {
				mHandler.handleOnShareYUVClosed();
			}
		}

		@Override
		public void onShareYUVUpdated() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onShareYUVUpdated()");

			// Same update path as the YUV stub.
			if (mHandler != null) {
				mHandler.handleOnShareYUVUpdated();
			}
		}

		/** capture **/

		@Override
		public void onCaptureMjpegCompletion(String filename) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onCaptureMjpegCompletion(...): " + filename);

			// Dropped unless connected. The filename string is passed unchanged to the capture
			// callback and then to the listener.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnCaptureMjpegCompletionCallback != null) {
					mHandler.mOnCaptureMjpegCompletionCallback.onCompletion(mHandler, filename);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onCaptureMjpegCompletion(mHandler, filename);
				}
			}
		}

		@Override
		public void onCaptureVideoCompletion(String filename) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onCaptureVideoCompletion(...): " + filename);

			// The video counterpart of the event above, with the same connected check and order of
			// receivers.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnCaptureVideoCompletionCallback != null) {
					mHandler.mOnCaptureVideoCompletionCallback.onCompletion(mHandler, filename);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onCaptureVideoCompletion(mHandler, filename);
				}
			}
		}

		/** edvr callback **/

		@Override
		public void onException() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onException()");

			// Carries no detail; receivers get only the proxy and must query its state themselves,
			// for example with getDvrStatus.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnExceptionCallback != null) {
					mHandler.mOnExceptionCallback.onException(mHandler);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onException(mHandler);
				}
			}
		}

		@Override
		public void onInitialized() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onInitialized()");

			// No payload; the initialized callback and the listener are told only while mServiceId
			// is non-zero.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnInitializedCallback != null) {
					mHandler.mOnInitializedCallback.onInitialized(mHandler);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onInitialized(mHandler);
				}
			}
		}

		@Override
		public void onFirmwareVersion(String version) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onFirmwareVersion(...): " + version);

			// Pushed counterpart of getFirmwareVersion, which asks the service synchronously
			// instead.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnFirmwareVersionCallback != null) {
					mHandler.mOnFirmwareVersionCallback.onFirmwareVersion(mHandler, version);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onFirmwareVersion(mHandler, version);
				}
			}
		}

		@Override
		public void onFirmwareEdition(String edition) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onFirmwareEdition(...): " + edition);

			// Pushed counterpart of getFirmwareEdition; the edition string is not cached by the
			// proxy.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnFirmwareEditionCallback != null) {
					mHandler.mOnFirmwareEditionCallback.onFirmwareEdition(mHandler, edition);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onFirmwareEdition(mHandler, edition);
				}
			}
		}

		@Override
		public void onDvrSettings(DvrSettings settings) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDvrSettings(...): " + settings);

			// Both receivers get the same DvrSettings instance, so a change one of them makes to
			// it is seen by the other.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnDvrSettingsCallback != null) {
					mHandler.mOnDvrSettingsCallback.onDvrSettings(mHandler, settings);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDvrSettings(mHandler, settings);
				}
			}
		}

		@Override
		public void onDvrStatus(DvrStatus status) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDvrStatus(...): " + status);

			// Pushed counterpart of getDvrStatus; the status object is forwarded, not stored.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnDvrStatusCallback != null) {
					mHandler.mOnDvrStatusCallback.onDvrStatus(mHandler, status);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDvrStatus(mHandler, status);
				}
			}
		}

		@Override
		public void onDvrRecording(int state, int time) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDvrRecording(...): " + state + ", " + time);

			// state and time are forwarded as raw ints; no decoding or unit conversion happens
			// here.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnDvrRecordingCallback != null) {
					mHandler.mOnDvrRecordingCallback.onDvrRecording(mHandler, state, time);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDvrRecording(mHandler, state, time);
				}
			}
		}

		@Override
		public void onFormatTFPrepared() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onFormatTFPrepared()");

			// The preparation and completion of the TF format arrive as two separate events, each
			// with its own callback field.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnFormatTFPreparedCallback != null) {
					mHandler.mOnFormatTFPreparedCallback.onPrepared(mHandler);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onFormatTFPrepared(mHandler);
				}
			}
		}

		@Override
		public void onFormatTFCompletion() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onFormatTFCompletion()");

			// Completion of the format; dropped if the connection was lost before it arrived.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnFormatTFCompletionCallback != null) {
					mHandler.mOnFormatTFCompletionCallback.onCompletion(mHandler);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onFormatTFCompletion(mHandler);
				}
			}
		}

		@Override
		public void onLoadPlaybackPrepared(int cam) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onLoadPlaybackPrepared(...): " + cam);

			// cam is forwarded unchanged; the proxy keeps no per-cam playback state.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnLoadPlaybackPreparedCallback != null) {
					mHandler.mOnLoadPlaybackPreparedCallback.onPrepared(mHandler, cam);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onLoadPlaybackPrepared(mHandler, cam);
				}
			}
		}

		@Override
		public void onLoadPlaybackError(int cam) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onLoadPlaybackError(...): " + cam);

			// Error counterpart of the event above, carrying only cam.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnLoadPlaybackErrorCallback != null) {
					mHandler.mOnLoadPlaybackErrorCallback.onError(mHandler, cam);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onLoadPlaybackError(mHandler, cam);
				}
			}
		}

		@Override
		public void onLoadPlaybackCompletion(int cam, List<MediaItem> cache) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onLoadPlaybackCompletion(...): " + cam + ", " + cache);

			// cache is the list unmarshalled from the service. It is handed as the same list
			// object to the callback and then to the listener, so a change the first makes is
			// visible to the second.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnLoadPlaybackCompletionCallback != null) {
					mHandler.mOnLoadPlaybackCompletionCallback.onCompletion(mHandler, cam, cache);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onLoadPlaybackCompletion(mHandler, cam, cache);
				}
			}
		}

		@Override
		public void onLoadPlaybackExit(int cam) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onLoadPlaybackExit(...): " + cam);

			// Exit event for cam; like the other playback events it needs a connected proxy.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnLoadPlaybackExitCallback != null) {
					mHandler.mOnLoadPlaybackExitCallback.onExit(mHandler, cam);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onLoadPlaybackExit(mHandler, cam);
				}
			}
		}

		@Override
		public void onPlaybackPlaying(int index, int time) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onPlaybackPlaying(...): " + index + ", " + time);

			// index and time are forwarded as received; the proxy keeps no playback position of
			// its own.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnPlaybackPlayingCallback != null) {
					mHandler.mOnPlaybackPlayingCallback.onPlaying(mHandler, index, time);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onPlaybackPlaying(mHandler, index, time);
				}
			}
		}

		@Override
		public void onPlaybackStarted() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onPlaybackStarted()");

			// Started, paused and stopped carry no data and differ only in which callback field
			// they use.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnPlaybackStartedCallback != null) {
					mHandler.mOnPlaybackStartedCallback.onStarted(mHandler);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onPlaybackStarted(mHandler);
				}
			}
		}

		@Override
		public void onPlaybackPaused() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onPlaybackPaused()");

			// Paused notification; goes to the paused callback first, then to the listener.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnPlaybackPausedCallback != null) {
					mHandler.mOnPlaybackPausedCallback.onPaused(mHandler);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onPlaybackPaused(mHandler);
				}
			}
		}

		@Override
		public void onPlaybackStopped() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onPlaybackStopped()");

			// Stopped notification, relayed in the same order.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnPlaybackStoppedCallback != null) {
					mHandler.mOnPlaybackStoppedCallback.onStopped(mHandler);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onPlaybackStopped(mHandler);
				}
			}
		}

		@Override
		public void onDownloadFilePrepared(String path) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDownloadFilePrepared(...): " + path);

			// path arrives here as a String, whereas downloadFile sent its path as bytes through
			// cmdAny.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnDownloadFilePreparedCallback != null) {
					mHandler.mOnDownloadFilePreparedCallback.onPrepared(mHandler, path);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDownloadFilePrepared(mHandler, path);
				}
			}
		}

		@Override
		public void onDownloadFileError(String path) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDownloadFileError(...): " + path);

			// Error for the given path; forwarded with no retry or cleanup in the proxy.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnDownloadFileErrorCallback != null) {
					mHandler.mOnDownloadFileErrorCallback.onError(mHandler, path);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDownloadFileError(mHandler, path);
				}
			}
		}

		@Override
		public void onDownloadFileCompletion(String path) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDownloadFileCompletion(...): " + path);

			// Completion for the given path, relayed only while connected.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnDownloadFileCompletionCallback != null) {
					mHandler.mOnDownloadFileCompletionCallback.onCompletion(mHandler, path);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDownloadFileCompletion(mHandler, path);
				}
			}
		}

		@Override
		public void onDownloadFileProgress(int current, int total) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDownloadFileProgress(...): " + current + ", " + total);

			// current and total are forwarded raw; a receiver computes a percentage itself, for
			// example current 512 of total 1024 gives 512 * 100 / 1024 = 50.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnDownloadFileProgressCallback != null) {
					mHandler.mOnDownloadFileProgressCallback.onProgress(mHandler, current, total);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDownloadFileProgress(mHandler, current, total);
				}
			}
		}

		@Override
		public void onDownloadThumbnailPrepared(String path) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDownloadThumbnailPrepared(...): " + path);

			// Thumbnail events mirror the file download events but use their own three callback
			// fields.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnDownloadThumbnailPreparedCallback != null) {
					mHandler.mOnDownloadThumbnailPreparedCallback.onPrepared(mHandler, path);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDownloadThumbnailPrepared(mHandler, path);
				}
			}
		}

		@Override
		public void onDownloadThumbnailError(String path) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDownloadThumbnailError(...): " + path);

			// Thumbnail error for path, relayed unchanged.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnDownloadThumbnailErrorCallback != null) {
					mHandler.mOnDownloadThumbnailErrorCallback.onError(mHandler, path);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDownloadThumbnailError(mHandler, path);
				}
			}
		}

		@Override
		public void onDownloadThumbnailCompletion(String path) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onDownloadThumbnailCompletion(...): " + path);

			// Thumbnail completion for path, relayed unchanged.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnDownloadThumbnailCompletionCallback != null) {
					mHandler.mOnDownloadThumbnailCompletionCallback.onCompletion(mHandler, path);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onDownloadThumbnailCompletion(mHandler, path);
				}
			}
		}

		@Override
		public void onReviewHistory(int cam, long timestamp, ReviewItem item) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onReviewHistory(...): " + cam + ", " + timestamp + ", " + item);

			// Each call carries one ReviewItem together with its cam and timestamp, passed on as
			// they came.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnReviewHistoryCallback != null) {
					mHandler.mOnReviewHistoryCallback.onReviewHistory(mHandler, cam, timestamp, item);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onReviewHistory(mHandler, cam, timestamp, item);
				}
			}
		}

		@Override
		public void onUpgradeError(int code, String error) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onUpgradeError(...): " + code + ", " + error);

			// code and the error text are forwarded unchanged to both receivers.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnUpgradeErrorCallback != null) {
					mHandler.mOnUpgradeErrorCallback.onError(mHandler, code, error);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onUpgradeError(mHandler, code, error);
				}
			}
		}

		@Override
		public void onUpgradeReady() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onUpgradeReady()");

			// No payload; the upgrade ready state is reported only while connected.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnUpgradeReadyCallback != null) {
					mHandler.mOnUpgradeReadyCallback.onReady(mHandler);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onUpgradeReady(mHandler);
				}
			}
		}

		@Override
		public void onUpgradeUpload(int current, int total) throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onUpgradeUpload(...): " + current + ", " + total);

			// current and total are forwarded raw, as in the download progress event.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnUpgradeUploadCallback != null) {
					mHandler.mOnUpgradeUploadCallback.onUpload(mHandler, current, total);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onUpgradeUpload(mHandler, current, total);
				}
			}
		}

		@Override
		public void onUpgradeExecute() throws RemoteException {
			if (DEBUG)
				Log.d(TAG, "onUpgradeExecute()");

			// Last of the upgrade events relayed here; no payload.
			if (mHandler != null && mHandler.mServiceId != 0) {
				if (mHandler.mOnUpgradeExecuteCallback != null) {
					mHandler.mOnUpgradeExecuteCallback.onExecute(mHandler);
				}
				if (mHandler.mDvrListener != null) {
					mHandler.mDvrListener.onUpgradeExecute(mHandler);
				}
			}
		}
	}

	/**
	 * Starts the proxy's thread and returns only after that thread has built the proxy, because
	 * getHandler blocks on mSync. This form installs no IDvrListener.
	 */
	public static IDvr create(final Context context, final String servicePackageName) {
		final ProxyCallback callback = new ProxyCallback(context, servicePackageName, null);
		new Thread(callback).start();
		return callback.getHandler();
	}

	/**
	 * Same as the two-argument form, except that dvrListener is set on the proxy inside run,
	 * before the creator is woken.
	 */
	public static IDvr create(final Context context, final String servicePackageName, final IDvrListener dvrListener) {
		final ProxyCallback callback = new ProxyCallback(context, servicePackageName, dvrListener);
		new Thread(callback).start();
		return callback.getHandler();
	}

	/**
	 * Private: only ProxyCallback.run constructs proxies, on the thread that will run their
	 * looper.
	 */
	private ProxyDvr(final Context context, final String servicePackageName, final String serviceClassName) {
		super(context, servicePackageName, serviceClassName);
	}

	/**
	 * Converts the binder with the AIDL asInterface and keeps the result in mService, the field
	 * the request methods check first.
	 */
	@Override
	protected IInterface bindInterface(final IBinder service) {
		mService = IDvrService.Stub.asInterface(service);
		return mService;
	}

	/**
	 * Once mService is null, every request method returns its null, 0 or false default, and
	 * isConnected reports false even if mServiceId is still set.
	 */
	@Override
	protected void unbindInterface() {
		mService = null;
	}

	@Override
	protected void finalize() throws Throwable {
		if (DEBUG)
			Log.d(TAG, "finalize()");
		super.finalize();
	}

	/**
	 * Quits the looper of the calling thread. The shutdown code after Looper.loop in
	 * ProxyCallback.run therefore runs only when this is called on the proxy's own thread.
	 */
	@Override
	protected void release() {
		if (DEBUG)
			Log.d(TAG, "release()");
		Looper.myLooper().quit();
	}

	/**
	 * Reconnects only when handleOnServiceDisconnected saved an id. For example, a proxy connected
	 * as 7 whose binding drops has mServiceOld 7 and mServiceId 0; on rebind, connect(7, ...) runs
	 * here. The finally clears mServiceOld whether connect succeeds, returns 0 or throws, so each
	 * rebind tries the saved id once.
	 */
	@Override
	protected void handleOnServiceConnected() {
		if (DEBUG)
			Log.d(TAG, "handleOnServiceConnected()");

		if (mServiceOld != 0 && mService != null) {
			try {
				mServiceId = mService.connect(mServiceOld, mServiceCallback);
			} catch (final RemoteException e) {
				e.printStackTrace();
			} finally {
				mServiceOld = 0;
			}
		}
	}

	/**
	 * The proxy sends the disconnected notifications itself, while mServiceId still holds the old
	 * id. It then moves that id into mServiceOld for handleOnServiceConnected and zeroes
	 * mServiceId. Nothing happens if it was not connected.
	 */
	@Override
	protected void handleOnServiceDisconnected() {
		if (DEBUG)
			Log.d(TAG, "handleOnServiceDisconnected()");

		if (mServiceId != 0) {
			if (mOnDisconnectedCallback != null) {
				mOnDisconnectedCallback.onDisconnected(this);
			}
			if (mDvrListener != null) {
				mDvrListener.onDisconnected(this);
			}
			mServiceOld = mServiceId; /* keep */
			mServiceId = 0;
		}
	}

	/**
	 * Takes an int id, so no parsing or hashing is done here. It reaches the service through
	 * getInterface rather than mService. The reply replaces mServiceId, 0 included; a
	 * RemoteException leaves mServiceId unchanged.
	 */
	@Override
	protected void select(int id) {
		if (DEBUG)
			Log.d(TAG, "select(...): " + id);

		final IDvrService service = (IDvrService) getInterface();
		if (service != null) {
			try {
				mServiceId = service.connect(id, mServiceCallback);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only asks the service to disconnect; mServiceId is reset later, in onDisconnected or
	 * handleOnServiceDisconnected.
	 */
	@Override
	protected void unselect() {
		if (DEBUG)
			Log.d(TAG, "unselect()");

		disconnect();
	}

	@Override
	public void destroy() {
		if (DEBUG)
			Log.d(TAG, "destroy()");

		super.destroy();
	}

	/**
	 * Needs only a bound service, not a non-zero mServiceId, unlike the other requests. It returns
	 * null when unbound or on a RemoteException.
	 */
	@Override
	public Bundle load(Bundle params) {
		if (DEBUG)
			Log.d(TAG, "load(...): " + params);

		if (mService != null) {
			try {
				return mService.load(params);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Reads the flag through the base class's loadGetBoolean, using a key from What.
	 */
	public boolean isSyncTimeByProxy() {
		if (DEBUG)
			Log.d(TAG, "isSyncTimeByProxy()");

		return loadGetBoolean(What.GET_SYNC_TIME_BY_PROXY);
	}

	/**
	 * Writes the flag through loadSetBoolean; the boolean result comes from the base class.
	 */
	public boolean setSyncTimeByProxy(boolean syncTimeByProxy) {
		if (DEBUG)
			Log.d(TAG, "setSyncTimeByProxy(...): " + syncTimeByProxy);

		return loadSetBoolean(What.SET_SYNC_TIME_BY_PROXY, syncTimeByProxy);
	}

	/**
	 * GPS counterpart of isSyncTimeByProxy, using the same base-class helper.
	 */
	public boolean isSyncGpsByProxy() {
		if (DEBUG)
			Log.d(TAG, "isSyncGpsByProxy()");

		return loadGetBoolean(What.GET_SYNC_GPS_BY_PROXY);
	}

	/**
	 * GPS counterpart of setSyncTimeByProxy.
	 */
	public boolean setSyncGpsByProxy(boolean syncGpsByProxy) {
		if (DEBUG)
			Log.d(TAG, "setSyncGpsByProxy(...): " + syncGpsByProxy);

		return loadSetBoolean(What.SET_SYNC_GPS_BY_PROXY, syncGpsByProxy);
	}

	/**
	 * Turns a string id into the int the service expects and connects with it, or defers when no
	 * service is bound yet. It returns true only when a bound service returned a non-zero id.
	 */
	@Override
	public boolean connect(String id) {
		if (DEBUG)
			Log.d(TAG, "connect(...): " + id);

		// A null id leaves the value at 0.
		int serviceId = 0;

		if (id != null) {
			// Numeric ids, optionally negative, are used as they are: "42" gives 42 and "-7" gives
			// -7. A decimal string outside int range makes parseInt throw NumberFormatException.
			if (Pattern.matches("-?\\d+", id)) { /* number */
				serviceId = Integer.parseInt(id);
			} else {
				// Any other string maps to its String.hashCode, so "abc" gives 96354; two strings
				// with equal hashes select the same id.
				serviceId = id.hashCode();
			}
		}

		if (mService != null) {
			try {
				// The service's reply becomes the current id; a reply of 0 leaves the proxy not
				// connected, and connect returns false.
				mServiceId = mService.connect(serviceId, mServiceCallback);
				return mServiceId != 0;
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		} else {
			/* defer the selection until the service is bound */
			sendMessage(obtainMessage(SELECT, serviceId, 0));
		}

		// Reached after a RemoteException or after deferring. When deferred, mService is null, so
		// the result is false even though the selection may still take place later.
		return mService != null && mServiceId != 0;
	}

	@Override
	public void disconnect() {
		if (DEBUG)
			Log.d(TAG, "disconnect()");

		// Sends the request only. mServiceId is not cleared here, so isConnected stays true until
		// onDisconnected or handleOnServiceDisconnected resets it.
		if (mService != null && mServiceId != 0) {
			try {
				mService.disconnect(mServiceId, mServiceCallback);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isConnected() {
		if (DEBUG)
			Log.d(TAG, "isConnected()");

		// Both conditions are needed, because after unbindInterface mService is null while
		// mServiceId may still be non-zero.
		return mService != null && mServiceId != 0;
	}

	@Override
	public int idConnected() {
		if (DEBUG)
			Log.d(TAG, "idConnected()");

		// Reports 0 while unbound, even when mServiceId still holds an id.
		return mService != null ? mServiceId : 0;
	}

	/** get config **/

	@Override
	public DvrConfig getDvrConfig() {
		if (DEBUG)
			Log.d(TAG, "getDvrConfig()");

		// The queries below all use this gate: bound and connected, or the default. A
		// RemoteException is printed and also yields the default.
		if (mService != null && mServiceId != 0) {
			try {
				return mService.getDvrConfig(mServiceId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/** get settings **/

	@Override
	public DvrSettings getDvrSettings() {
		if (DEBUG)
			Log.d(TAG, "getDvrSettings()");

		if (mService != null && mServiceId != 0) {
			try {
				// Returns the service's DvrSettings, or null under the same conditions as
				// getDvrConfig.
				return mService.getDvrSettings(mServiceId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/** get status **/

	@Override
	public DvrStatus getDvrStatus() {
		if (DEBUG)
			Log.d(TAG, "getDvrStatus()");

		if (mService != null && mServiceId != 0) {
			try {
				// Synchronous counterpart of the pushed onDvrStatus event.
				return mService.getDvrStatus(mServiceId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/** get filename **/

	@Override
	public String getDvrFilename() {
		if (DEBUG)
			Log.d(TAG, "getDvrFilename()");

		if (mService != null && mServiceId != 0) {
			try {
				// The name comes from the service as is; null when unbound, disconnected or on a
				// RemoteException.
				return mService.getDvrFilename(mServiceId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	public String getDvrFilenameFeature(String feature) {
		if (DEBUG)
			Log.d(TAG, "getDvrFilenameFeature(...): " + feature);

		if (mService != null && mServiceId != 0) {
			try {
				// feature is passed to the service unchanged; any interpretation happens on the
				// service side.
				return mService.getDvrFilenameFeature(mServiceId, feature);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/** get width & height **/

	@Override
	public int getWidth() {
		if (DEBUG)
			Log.d(TAG, "getWidth()");

		if (mService != null && mServiceId != 0) {
			try {
				// 0 is also the result when unbound or disconnected.
				return mService.getWidth(mServiceId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	@Override
	public int getHeight() {
		if (DEBUG)
			Log.d(TAG, "getHeight()");

		if (mService != null && mServiceId != 0) {
			try {
				// Same defaults as getWidth.
				return mService.getHeight(mServiceId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	/** add/remove surface **/

	@Override
	public boolean addSurface(final int holeId, final Surface surface) {
		if (DEBUG)
			Log.d(TAG, "addSurface(...)");

		// holeId is the key under which the service keeps the surface, and removeSurface must pass
		// the same key; both return false when not connected.
		if (mService != null && mServiceId != 0) {
			try {
				return mService.addSurface(mServiceId, holeId, surface);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	public boolean removeSurface(final int holeId) {
		if (DEBUG)
			Log.d(TAG, "removeSurface(...)");

		if (mService != null && mServiceId != 0) {
			try {
				// Removes by key only, so the caller must reuse the holeId given to addSurface.
				return mService.removeSurface(mServiceId, holeId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	public boolean addSurface(final Surface surface) {
		// Keys by the Surface's hashCode, so removeSurface on the same Surface object finds the
		// entry.
		return addSurface(surface.hashCode(), surface);
	}

	@Override
	public boolean removeSurface(final Surface surface) {
		return removeSurface(surface.hashCode());
	}

	@Override
	public boolean addSurface(final SurfaceHolder holder) {
		// The key is the holder's hashCode, not its Surface's, so a surface added through a holder
		// must be removed through the same holder; removeSurface(holder.getSurface()) would use
		// the Surface's own hashCode.
		return addSurface(holder.hashCode(), holder.getSurface());
	}

	@Override
	public boolean removeSurface(final SurfaceHolder holder) {
		return removeSurface(holder.hashCode());
	}

	@Override
	public boolean addSurface(final SurfaceTexture surface) {
		// Each call wraps the texture in a new Surface, but the key is the texture's hashCode, so
		// removeSurface(texture) finds the entry whichever wrapper was sent.
		return addSurface(surface.hashCode(), new Surface(surface));
	}

	@Override
	public boolean removeSurface(final SurfaceTexture surface) {
		return removeSurface(surface.hashCode());
	}

	@Override
	public boolean cleanSurface() {
		if (DEBUG)
			Log.d(TAG, "cleanSurface(...)");

		if (mService != null && mServiceId != 0) {
			try {
				// Clears the surfaces at the service in one call, whatever keys they were added
				// with.
				return mService.cleanSurface(mServiceId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	public int countSurface() {
		if (DEBUG)
			Log.d(TAG, "countSurface()");

		if (mService != null && mServiceId != 0) {
			try {
				// Returns 0 when unbound or disconnected, the same value as a connected service
				// with no surfaces.
				return mService.countSurface(mServiceId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	/** share src **/

	@Override
	public void openShareSrc(int width, int height) {
		if (DEBUG)
			Log.d(TAG, "openShareSrc(...): " + width + ", " + height);

		if (mService != null && mServiceId != 0) {
			try {
				// Only registers mShareSrcCallback with the requested size. No Share is created
				// here; mShareSrc is set only in handleOnShareSrcOpened.
				mService.openShareSrcCallback(mServiceId, width, height, mShareSrcCallback);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void closeShareSrc() {
		if (DEBUG)
			Log.d(TAG, "closeShareSrc()");

		if (mService != null && mServiceId != 0) {
			try {
				// mShareSrc is not released here; it stays mapped until a closed event arrives or
				// the looper thread shuts down.
				mService.closeShareSrcCallback(mServiceId, mShareSrcCallback);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/** share yuv **/

	@Override
	public void openShareYUV(int width, int height) {
		if (DEBUG)
			Log.d(TAG, "openShareYUV(...): " + width + ", " + height);

		if (mService != null && mServiceId != 0) {
			try {
				// YUV counterpart of openShareSrc, registering mShareYUVCallback.
				mService.openShareYUVCallback(mServiceId, width, height, mShareYUVCallback);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void closeShareYUV() {
		if (DEBUG)
			Log.d(TAG, "closeShareYUV()");

		if (mService != null && mServiceId != 0) {
			try {
				// As with closeShareSrc, mShareYUV is released only by the closed event or by
				// shutdown.
				mService.closeShareYUVCallback(mServiceId, mShareYUVCallback);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/** capture **/

	@Override
	public boolean captureMjpeg(final String filename) {
		if (DEBUG)
			Log.d(TAG, "captureMjpeg(...): " + filename);

		if (mService != null && mServiceId != 0) {
			try {
				// The returned boolean is the service's reply to the request; the completion
				// callbacks arrive as separate events.
				return mService.captureMjpeg(mServiceId, filename);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	public boolean captureVideo(final String filename, int duration) {
		if (DEBUG)
			Log.d(TAG, "captureVideo(...): " + filename + ", " + duration);

		if (mService != null && mServiceId != 0) {
			try {
				// duration is passed to the service unconverted, alongside the filename.
				return mService.captureVideo(mServiceId, filename, duration);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/** misc **/

	@Override
	public String getFirmwareVersion() {
		if (DEBUG)
			Log.d(TAG, "getFirmwareVersion()");

		if (mService != null && mServiceId != 0) {
			try {
				return mService.getFirmwareVersion(mServiceId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	public String getFirmwareEdition() {
		if (DEBUG)
			Log.d(TAG, "getFirmwareEdition()");

		if (mService != null && mServiceId != 0) {
			try {
				return mService.getFirmwareEdition(mServiceId);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	public void cmdAny(final int cmd, final int offset, final byte[] extra) {
		if (DEBUG)
			Log.d(TAG, "cmdAny(...): " + cmd + ", " + offset);

		// Funnel for all Cmd-based requests: one command id, one int argument and optional bytes.
		// It returns nothing, so none of the wrappers below can report whether the command was
		// sent.
		if (mService != null && mServiceId != 0) {
			try {
				mService.cmdAny(mServiceId, cmd, offset, extra);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void startRecord() {
		cmdAny(Cmd.CMD_ID_START_RECORD, 0, null);
	}

	@Override
	public void stopRecord() {
		cmdAny(Cmd.CMD_ID_STOP_RECORD, 0, null);
	}

	@Override
	public void snapshot() {
		cmdAny(Cmd.CMD_ID_SNAPSHOT, 0, null);
	}

	@Override
	public void sosRecord() {
		cmdAny(Cmd.CMD_ID_SOS_RECORD, 0, null);
	}

	@Override
	public void formatTF() {
		cmdAny(Cmd.CMD_ID_FORMAT_TF, 0, null);
	}

	@Override
	public void reverse() {
		// Sends -1 as the argument, a value distinct from the 1 and 0 sent by reverse(boolean).
		cmdAny(Cmd.CMD_ID_REVERSE, -1, null);
	}

	@Override
	public void reverse(boolean on) {
		cmdAny(Cmd.CMD_ID_REVERSE, on ? 1 : 0, null);
	}

	@Override
	public void setRecordTime(int recordTime) {
		// recordTime is sent as the raw command argument, with no unit conversion here.
		cmdAny(Cmd.CMD_ID_RECORD_TIME, recordTime, null);
	}

	@Override
	public void setBrightness(int brightness) {
		// brightness goes through as the raw argument; no range is checked here.
		cmdAny(Cmd.CMD_ID_BRIGHTNESS, brightness, null);
	}

	@Override
	public void audioOn() {
		// The audio and GPS switches each use one command id, with argument 1 for on and 0 for
		// off.
		cmdAny(Cmd.CMD_ID_AUDIO_SWITCH, 1, null);
	}

	@Override
	public void audioOff() {
		cmdAny(Cmd.CMD_ID_AUDIO_SWITCH, 0, null);
	}

	@Override
	public void gpsOn() {
		cmdAny(Cmd.CMD_ID_GPS_SWITCH, 1, null);
	}

	@Override
	public void gpsOff() {
		cmdAny(Cmd.CMD_ID_GPS_SWITCH, 0, null);
	}

	/**
	 * Sends the six fields in one bundleAny request, tagged with SYNC_TIME. month is expected
	 * 1-based, which is why the Calendar overloads add 1.
	 */
	@Override
	public void syncTime(int year, int month, int day, int hour, int minute, int second) {
		if (DEBUG)
			Log.d(TAG, "syncTime(...): " + year + ", " + month + ", " + day + ", " + hour + ", " + minute + ", "
					+ second);

		if (mService != null && mServiceId != 0) {
			try {
				// The keys are the short names year, mon, day, hour, min and sec, which differ
				// from the parameter names.
				Bundle bundle = new Bundle();
				bundle.putString(Any.NAME, Any.SYNC_TIME);
				bundle.putInt("year", year);
				bundle.putInt("mon", month);
				bundle.putInt("day", day);
				bundle.putInt("hour", hour);
				bundle.putInt("min", minute);
				bundle.putInt("sec", second);
				mService.bundleAny(mServiceId, bundle);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void syncTime(long timestamp) {
		// timestamp is in milliseconds since the epoch and is split into fields in the device's
		// default time zone.
		final Calendar c = Calendar.getInstance();
		c.setTime(new Date(timestamp));
		// Calendar.MONTH counts January as 0, so 1 is added; a time in March is sent as month 3.
		// HOUR_OF_DAY gives 0 to 23.
		syncTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	@Override
	public void syncTime() {
		// Uses the current time from a fresh Calendar, in the default time zone.
		final Calendar c = Calendar.getInstance();
		syncTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	@Override
	public void syncGps(double longitude, double latitude, float speed) {
		if (DEBUG)
			Log.d(TAG, "syncGps(...): " + longitude + ", " + latitude + ", " + speed);

		if (mService != null && mServiceId != 0) {
			try {
				// Longitude and latitude go as doubles and speed as a float, under keys matching
				// the parameter names.
				Bundle bundle = new Bundle();
				bundle.putString(Any.NAME, Any.SYNC_GPS);
				bundle.putDouble("longitude", longitude);
				bundle.putDouble("latitude", latitude);
				bundle.putFloat("speed", speed);
				mService.bundleAny(mServiceId, bundle);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void syncGps(Location location) {
		// Location.getSpeed is in metres per second, and multiplying by 3.6 gives kilometres per
		// hour, so 10 m/s is sent as 36. The arguments are reordered to put longitude first, as
		// syncGps(double, double, float) expects.
		syncGps(location.getLongitude(), location.getLatitude(), location.getSpeed() * 3.6f);
	}

	@Override
	public void changePosition(int position) {
		// position is sent as the raw command argument.
		cmdAny(Cmd.CMD_ID_CHANGE_POSITION, position, null);
	}

	/** playback **/

	@Override
	public void exitPlayback() {
		cmdAny(Cmd.CMD_ID_EXIT_PLAYBACK, 0, null);
	}

	@Override
	public void loadPlayback(int type) {
		// type is passed unchanged as the command argument.
		cmdAny(Cmd.CMD_ID_LOAD_PLAYBACK, type, null);
	}

	@Override
	public void startPlayback(MediaItem item) {
		int cacheIndex = item.getIndex();
		int cacheType = item.getType();
		// The OR merges index and type into one int argument, which keeps both only while their
		// set bits do not overlap; for example 3 | 8 gives 11.
		int offset = cacheIndex | cacheType;

		cmdAny(Cmd.CMD_ID_START_PLAYBACK, offset, null);
	}

	@Override
	public void stopPlayback() {
		cmdAny(Cmd.CMD_ID_STOP_PLAYBACK, 0, null);
	}

	@Override
	@Deprecated
	public void turnPlayback() {
		// Same command id as pausePlayback and restartPlayback, but with argument 0 instead of
		// their 2 and 1.
		cmdAny(Cmd.CMD_ID_TURN_PLAYBACK, 0, null);
	}

	@Override
	public void pausePlayback() {
		cmdAny(Cmd.CMD_ID_TURN_PLAYBACK, 2, null);
	}

	@Override
	public void restartPlayback() {
		cmdAny(Cmd.CMD_ID_TURN_PLAYBACK, 1, null);
	}

	@Override
	public void seekPlayback(int position) {
		// position is sent unchanged as the command argument.
		cmdAny(Cmd.CMD_ID_SEEK_PLAYBACK, position, null);
	}

	@Override
	public void delete(MediaItem item) {
		int cacheIndex = item.getIndex();
		int cacheType = item.getType();
		// Uses the same index-and-type argument as startPlayback.
		int offset = cacheIndex | cacheType;

		cmdAny(Cmd.CMD_ID_DELETE_PLAYBACK, offset, null);
	}

	@Override
	public void lock(MediaItem item) {
		// Pictures return before any command is sent, and their lock flag is left unchanged.
		if (item.isPicture())
			return;

		int cacheIndex = item.getIndex();
		int cacheType = item.getType();
		int offset = cacheIndex | cacheType;

		cmdAny(Cmd.CMD_ID_LOCK_PLAYBACK, offset, null);

		// The item's own flag is set after the command, on the caller's object, without waiting
		// for any reply.
		item.lock();
	}

	@Override
	public void unlock(MediaItem item) {
		// As in lock, pictures return before any command is sent.
		if (item.isPicture())
			return;

		int cacheIndex = item.getIndex();
		int cacheType = item.getType();
		int offset = cacheIndex | cacheType;

		cmdAny(Cmd.CMD_ID_UNLOCK_PLAYBACK, offset, null);

		// Clears the item's flag after the command, mirroring lock.
		item.unlock();
	}

	@Override
	public void downloadFile(MediaItem item, String path) {
		int cacheIndex = item.getIndex();
		int cacheType = item.getType();
		int offset = cacheIndex | cacheType;

		// The destination path travels as bytes in the extra argument, encoded with the platform
		// default charset, which is UTF-8 on Android.
		cmdAny(Cmd.CMD_ID_DOWNLOAD_FILE, offset, path.getBytes());
	}

	@Override
	public void downloadThumbnail(MediaItem item, String path) {
		int cacheIndex = item.getIndex();
		int cacheType = item.getType();
		int offset = cacheIndex | cacheType;

		// Same argument layout as downloadFile, under the thumbnail command id.
		cmdAny(Cmd.CMD_ID_DOWNLOAD_THUMBNAIL, offset, path.getBytes());
	}

	@Override
	public List<MediaItem> getPlaybackCacheList(int which) {
		return null;
	}

	@Override
	public void reviewHistory(int fileType, long[] timestamps, String destPath) {
		if (DEBUG)
			Log.d(TAG, "reviewHistory(...): " + fileType + ", " + destPath);

		if (mService != null && mServiceId != 0) {
			try {
				Bundle bundle = new Bundle();
				bundle.putString(Any.NAME, Any.REVIEW_HISTORY);
				// fileType is sent under the key position, the timestamps array under times and
				// destPath under path; the array is passed as given.
				bundle.putInt("position", fileType);
				bundle.putLongArray("times", timestamps);
				bundle.putString("path", destPath);
				mService.bundleAny(mServiceId, bundle);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void upgrade(String binFilename) {
		if (DEBUG)
			Log.d(TAG, "upgrade(...): " + binFilename);

		if (mService != null && mServiceId != 0) {
			try {
				Bundle bundle = new Bundle();
				// The file name is sent under binFilename, tagged with UPGRADE.
				bundle.putString(Any.NAME, Any.UPGRADE);
				bundle.putString("binFilename", binFilename);
				mService.bundleAny(mServiceId, bundle);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the first open creates a Share; while mShareSrc is set, further opens are ignored,
	 * including their fd and notifications. The field is assigned only after newMemoryFile
	 * returns. The memory is mapped even when disconnected, and only the notifications need a
	 * non-zero mServiceId.
	 */
	private void handleOnShareSrcOpened(ParcelFileDescriptor fd, int len, int fmt, int fps, int width, int height) {
		if (mShareSrc == null) {
			final Share share = new Share();
			share.newMemoryFile(fd, len);
			mShareSrc = share;
			if (mServiceId != 0) {
				if (mOnShareSrcOpenedCallback != null) {
					mOnShareSrcOpenedCallback.onOpened(this, fd, len, fmt, fps, width, height);
				}
				if (mDvrListener != null) {
					mDvrListener.onShareSrcOpened(this, fd, len, fmt, fps, width, height);
				}
			}
		}
	}

	/**
	 * Closes and clears the field before notifying, so a receiver that checks mShareSrc sees null.
	 * A close with no open Share does nothing.
	 */
	private void handleOnShareSrcClosed() {
		if (mShareSrc != null) {
			mShareSrc.close();
			mShareSrc = null;
			if (mServiceId != 0) {
				if (mOnShareSrcClosedCallback != null) {
					mOnShareSrcClosedCallback.onClosed(this);
				}
				if (mDvrListener != null) {
					mDvrListener.onShareSrcClosed(this);
				}
			}
		}
	}

	/**
	 * With a frame callback set, the frame is read from shared memory and passed on with its size,
	 * format, rate, dimensions and timestamp; if read returns false, that update is skipped. The
	 * notify-only callback runs only when no frame callback is set, and the listener is told in
	 * either case.
	 */
	private void handleOnShareSrcUpdated() {
		if (mServiceId != 0 && mShareSrc != null) {
			if (mOnShareSrcUpdatedCallback != null) {
				if (mShareSrc.read()) {
					mOnShareSrcUpdatedCallback.onUpdated(this, mShareSrc.mBody, mShareSrc.n, mShareSrc.fmt,
							mShareSrc.fps, mShareSrc.width, mShareSrc.height, mShareSrc.timestamp);
				}
			} else if (mOnShareSrcUpdatedNotifyCallback != null) {
				mOnShareSrcUpdatedNotifyCallback.onUpdatedNotify(this);
			}
			if (mDvrListener != null) {
				mDvrListener.onShareSrcUpdated(this);
			}
		}
	}

	/**
	 * YUV counterpart of handleOnShareSrcOpened: the first open maps memory, and repeated opens
	 * are ignored while mShareYUV is set.
	 */
	private void handleOnShareYUVOpened(ParcelFileDescriptor fd, int len, int fmt, int fps, int width, int height) {
		if (mShareYUV == null) {
			final Share share = new Share();
			share.newMemoryFile(fd, len);
			mShareYUV = share;
			if (mServiceId != 0) {
				if (mOnShareYUVOpenedCallback != null) {
					mOnShareYUVOpenedCallback.onOpened(this, fd, len, fmt, fps, width, height);
				}
				if (mDvrListener != null) {
					mDvrListener.onShareYUVOpened(this, fd, len, fmt, fps, width, height);
				}
			}
		}
	}

	/**
	 * Clears mShareYUV before notifying, just as the source close does.
	 */
	private void handleOnShareYUVClosed() {
		if (mShareYUV != null) {
			mShareYUV.close();
			mShareYUV = null;
			if (mServiceId != 0) {
				if (mOnShareYUVClosedCallback != null) {
					mOnShareYUVClosedCallback.onClosed(this);
				}
				if (mDvrListener != null) {
					mDvrListener.onShareYUVClosed(this);
				}
			}
		}
	}

	/**
	 * Same choice between the frame callback and the notify-only callback as for the source share.
	 */
	private void handleOnShareYUVUpdated() {
		if (mServiceId != 0 && mShareYUV != null) {
			if (mOnShareYUVUpdatedCallback != null) {
				if (mShareYUV.read()) {
					mOnShareYUVUpdatedCallback.onUpdated(this, mShareYUV.mBody, mShareYUV.n, mShareYUV.fmt,
							mShareYUV.fps, mShareYUV.width, mShareYUV.height, mShareYUV.timestamp);
				}
			} else if (mOnShareYUVUpdatedNotifyCallback != null) {
				mOnShareYUVUpdatedNotifyCallback.onUpdatedNotify(this);
			}
			if (mDvrListener != null) {
				mDvrListener.onShareYUVUpdated(this);
			}
		}
	}

	/** on callback **/

	protected OnConnectedCallback mOnConnectedCallback;
	protected OnDisconnectedCallback mOnDisconnectedCallback;
	protected OnSizedCallback mOnSizedCallback;

	protected OnShareSrcOpenedCallback mOnShareSrcOpenedCallback;
	protected OnShareSrcClosedCallback mOnShareSrcClosedCallback;
	/**
	 * Takes precedence: while it is set, mOnShareSrcUpdatedNotifyCallback is never called, and
	 * every update is read from shared memory.
	 */
	protected OnShareSrcUpdatedCallback mOnShareSrcUpdatedCallback;
	protected OnShareSrcUpdatedNotifyCallback mOnShareSrcUpdatedNotifyCallback;

	protected OnShareYUVOpenedCallback mOnShareYUVOpenedCallback;
	protected OnShareYUVClosedCallback mOnShareYUVClosedCallback;
	/**
	 * Takes precedence over mOnShareYUVUpdatedNotifyCallback in the same way.
	 */
	protected OnShareYUVUpdatedCallback mOnShareYUVUpdatedCallback;
	protected OnShareYUVUpdatedNotifyCallback mOnShareYUVUpdatedNotifyCallback;

	protected OnCaptureMjpegCompletionCallback mOnCaptureMjpegCompletionCallback;
	protected OnCaptureVideoCompletionCallback mOnCaptureVideoCompletionCallback;

	protected OnExceptionCallback mOnExceptionCallback;
	protected OnInitializedCallback mOnInitializedCallback;
	protected OnFirmwareVersionCallback mOnFirmwareVersionCallback;
	protected OnFirmwareEditionCallback mOnFirmwareEditionCallback;
	protected OnDvrSettingsCallback mOnDvrSettingsCallback;
	protected OnDvrStatusCallback mOnDvrStatusCallback;
	protected OnDvrRecordingCallback mOnDvrRecordingCallback;

	protected OnFormatTFPreparedCallback mOnFormatTFPreparedCallback;
	protected OnFormatTFCompletionCallback mOnFormatTFCompletionCallback;

	protected OnLoadPlaybackPreparedCallback mOnLoadPlaybackPreparedCallback;
	protected OnLoadPlaybackErrorCallback mOnLoadPlaybackErrorCallback;
	protected OnLoadPlaybackCompletionCallback mOnLoadPlaybackCompletionCallback;
	protected OnLoadPlaybackExitCallback mOnLoadPlaybackExitCallback;
	protected OnPlaybackPlayingCallback mOnPlaybackPlayingCallback;
	protected OnPlaybackStartedCallback mOnPlaybackStartedCallback;
	protected OnPlaybackPausedCallback mOnPlaybackPausedCallback;
	protected OnPlaybackStoppedCallback mOnPlaybackStoppedCallback;

	protected OnDownloadFilePreparedCallback mOnDownloadFilePreparedCallback;
	protected OnDownloadFileErrorCallback mOnDownloadFileErrorCallback;
	protected OnDownloadFileCompletionCallback mOnDownloadFileCompletionCallback;
	protected OnDownloadFileProgressCallback mOnDownloadFileProgressCallback;

	protected OnDownloadThumbnailPreparedCallback mOnDownloadThumbnailPreparedCallback;
	protected OnDownloadThumbnailErrorCallback mOnDownloadThumbnailErrorCallback;
	protected OnDownloadThumbnailCompletionCallback mOnDownloadThumbnailCompletionCallback;

	protected OnReviewHistoryCallback mOnReviewHistoryCallback;

	protected OnUpgradeErrorCallback mOnUpgradeErrorCallback;
	protected OnUpgradeReadyCallback mOnUpgradeReadyCallback;
	protected OnUpgradeUploadCallback mOnUpgradeUploadCallback;
	protected OnUpgradeExecuteCallback mOnUpgradeExecuteCallback;

	/**
	 * Typed service interface, set in bindInterface and set to null in unbindInterface; null means
	 * unbound.
	 */
	private IDvrService mService;
	/**
	 * Id the service returned from connect. 0 means not connected and blocks almost every request
	 * and event relay.
	 */
	private int mServiceId;
	/**
	 * Id saved by handleOnServiceDisconnected, so that handleOnServiceConnected can reconnect with
	 * it once; 0 when there is nothing to restore.
	 */
	private int mServiceOld;
	/**
	 * The three stubs are assigned in ProxyCallback.run and set to null after its loop ends.
	 */
	private IDvrServiceCallback.Stub mServiceCallback;
	private IShareSrcCallback.Stub mShareSrcCallback;
	private IShareYUVCallback.Stub mShareYUVCallback;

	/**
	 * Catch-all receiver, called after the event's own callback field for each relayed event.
	 */
	protected IDvrListener mDvrListener;

	/**
	 * Each is non-null only between its opened event and its closed event, or until shutdown
	 * closes it.
	 */
	protected Share mShareSrc, mShareYUV;

	/**
	 * Each setter only stores the reference; passing null removes that receiver, and a replacement
	 * is used for the next event relayed.
	 */
	@Override
	public void setOnConnectedCallback(OnConnectedCallback callback) {
		mOnConnectedCallback = callback;
	}

	@Override
	public void setOnDisconnectedCallback(OnDisconnectedCallback callback) {
		mOnDisconnectedCallback = callback;
	}

	@Override
	public void setOnSizedCallback(OnSizedCallback callback) {
		mOnSizedCallback = callback;
	}

	@Override
	public void setOnShareSrcOpenedCallback(OnShareSrcOpenedCallback callback) {
		mOnShareSrcOpenedCallback = callback;
	}

	@Override
	public void setOnShareSrcClosedCallback(OnShareSrcClosedCallback callback) {
		mOnShareSrcClosedCallback = callback;
	}

	@Override
	public void setOnShareSrcUpdatedCallback(OnShareSrcUpdatedCallback callback) {
		mOnShareSrcUpdatedCallback = callback;
	}

	@Override
	public void setOnShareSrcUpdatedNotifyCallback(OnShareSrcUpdatedNotifyCallback callback) {
		mOnShareSrcUpdatedNotifyCallback = callback;
	}

	@Override
	public void setOnShareYUVOpenedCallback(OnShareYUVOpenedCallback callback) {
		mOnShareYUVOpenedCallback = callback;
	}

	@Override
	public void setOnShareYUVClosedCallback(OnShareYUVClosedCallback callback) {
		mOnShareYUVClosedCallback = callback;
	}

	@Override
	public void setOnShareYUVUpdatedCallback(OnShareYUVUpdatedCallback callback) {
		mOnShareYUVUpdatedCallback = callback;
	}

	@Override
	public void setOnShareYUVUpdatedNotifyCallback(OnShareYUVUpdatedNotifyCallback callback) {
		mOnShareYUVUpdatedNotifyCallback = callback;
	}

	@Override
	public void setOnCaptureMjpegCompletionCallback(OnCaptureMjpegCompletionCallback callback) {
		mOnCaptureMjpegCompletionCallback = callback;
	}

	@Override
	public void setOnCaptureVideoCompletionCallback(OnCaptureVideoCompletionCallback callback) {
		mOnCaptureVideoCompletionCallback = callback;
	}

	@Override
	public void setOnExceptionCallback(OnExceptionCallback callback) {
		mOnExceptionCallback = callback;
	}

	@Override
	public void setOnInitializedCallback(OnInitializedCallback callback) {
		mOnInitializedCallback = callback;
	}

	@Override
	public void setOnFirmwareVersionCallback(OnFirmwareVersionCallback callback) {
		mOnFirmwareVersionCallback = callback;
	}

	@Override
	public void setOnFirmwareEditionCallback(OnFirmwareEditionCallback callback) {
		mOnFirmwareEditionCallback = callback;
	}

	@Override
	public void setOnDvrSettingsCallback(OnDvrSettingsCallback callback) {
		mOnDvrSettingsCallback = callback;
	}

	@Override
	public void setOnDvrStatusCallback(OnDvrStatusCallback callback) {
		mOnDvrStatusCallback = callback;
	}

	@Override
	public void setOnDvrRecordingCallback(OnDvrRecordingCallback callback) {
		mOnDvrRecordingCallback = callback;
	}

	@Override
	public void setOnFormatTFPreparedCallback(OnFormatTFPreparedCallback callback) {
		mOnFormatTFPreparedCallback = callback;
	}

	@Override
	public void setOnFormatTFCompletionCallback(OnFormatTFCompletionCallback callback) {
		mOnFormatTFCompletionCallback = callback;
	}

	@Override
	public void setOnLoadPlaybackPreparedCallback(OnLoadPlaybackPreparedCallback callback) {
		mOnLoadPlaybackPreparedCallback = callback;
	}

	@Override
	public void setOnLoadPlaybackErrorCallback(OnLoadPlaybackErrorCallback callback) {
		mOnLoadPlaybackErrorCallback = callback;
	}

	@Override
	public void setOnLoadPlaybackCompletionCallback(OnLoadPlaybackCompletionCallback callback) {
		mOnLoadPlaybackCompletionCallback = callback;
	}

	@Override
	public void setOnLoadPlaybackExitCallback(OnLoadPlaybackExitCallback callback) {
		mOnLoadPlaybackExitCallback = callback;
	}

	@Override
	public void setOnPlaybackPlayingCallback(OnPlaybackPlayingCallback callback) {
		mOnPlaybackPlayingCallback = callback;
	}

	@Override
	public void setOnPlaybackStartedCallback(OnPlaybackStartedCallback callback) {
		mOnPlaybackStartedCallback = callback;
	}

	@Override
	public void setOnPlaybackPausedCallback(OnPlaybackPausedCallback callback) {
		mOnPlaybackPausedCallback = callback;
	}

	@Override
	public void setOnPlaybackStoppedCallback(OnPlaybackStoppedCallback callback) {
		mOnPlaybackStoppedCallback = callback;
	}

	@Override
	public void setOnDownloadFilePreparedCallback(OnDownloadFilePreparedCallback callback) {
		mOnDownloadFilePreparedCallback = callback;
	}

	@Override
	public void setOnDownloadFileErrorCallback(OnDownloadFileErrorCallback callback) {
		mOnDownloadFileErrorCallback = callback;
	}

	@Override
	public void setOnDownloadFileCompletionCallback(OnDownloadFileCompletionCallback callback) {
		mOnDownloadFileCompletionCallback = callback;
	}

	@Override
	public void setOnDownloadFileProgressCallback(OnDownloadFileProgressCallback callback) {
		mOnDownloadFileProgressCallback = callback;
	}

	@Override
	public void setOnDownloadThumbnailPreparedCallback(OnDownloadThumbnailPreparedCallback callback) {
		mOnDownloadThumbnailPreparedCallback = callback;
	}

	@Override
	public void setOnDownloadThumbnailErrorCallback(OnDownloadThumbnailErrorCallback callback) {
		mOnDownloadThumbnailErrorCallback = callback;
	}

	@Override
	public void setOnDownloadThumbnailCompletionCallback(OnDownloadThumbnailCompletionCallback callback) {
		mOnDownloadThumbnailCompletionCallback = callback;
	}

	@Override
	public void setOnReviewHistoryCallback(OnReviewHistoryCallback callback) {
		mOnReviewHistoryCallback = callback;
	}

	@Override
	public void setOnUpgradeErrorCallback(OnUpgradeErrorCallback callback) {
		mOnUpgradeErrorCallback = callback;
	}

	@Override
	public void setOnUpgradeReadyCallback(OnUpgradeReadyCallback callback) {
		mOnUpgradeReadyCallback = callback;
	}

	@Override
	public void setOnUpgradeUploadCallback(OnUpgradeUploadCallback callback) {
		mOnUpgradeUploadCallback = callback;
	}

	@Override
	public void setOnUpgradeExecuteCallback(OnUpgradeExecuteCallback callback) {
		mOnUpgradeExecuteCallback = callback;
	}
}

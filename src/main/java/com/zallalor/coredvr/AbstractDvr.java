/*
 * Wraps a native DVR handle behind the IDvr interface: public methods forward to native functions
 * on mNativePtr, and a private DvrCallback receives the native layer's events. Each event is
 * posted as a Message to this Handler. handleMessage turns it into a call to the one registered
 * single-purpose callback, then to the IDvrListener, so users see events on the Handler's thread.
 * Status, settings and config JSON are parsed into shared DvrStatus, DvrSettings and DvrConfig
 * objects, change-checked by hashing their toString output and persisted to SharedPreferences.
 * Media callbacks skip the queue: H264 frames are decoded onto a registered Surface, PCM is played
 * through an AudioTrack, and raw frames are encoded to MP4. A zero mNativePtr, set by destroy,
 * turns every native-backed method into a no-op.
 */
package com.zallalor.coredvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.MemoryFile;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;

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
import com.zallalor.util.AppUtils;
import com.zallalor.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending Handler through its no-argument constructor binds message handling to the Looper of
 * the thread that constructs the subclass, so that thread needs a Looper, and all on* listener
 * deliveries happen there. Subclasses supply release(), which runs from the RELEASE message after
 * destroy.
 */
public abstract class AbstractDvr extends Handler implements IDvr {
  /**
   * Compile-time switch: while false, every guarded Log call and its String.format argument are
   * skipped entirely.
   */
  private static final boolean DEBUG = false;
  private static final String TAG = "AbstractDvr";
  /**
   * RELEASE is posted only by destroy. Every other code matches one DvrCallback event method and
   * one case of handleMessage, so a new event needs a code here, a send in mDvrCallback and a case
   * there. Codes must stay distinct or handleMessage dispatches to the wrong branch.
   */
  private static final int RELEASE = 0;
  private static final int ON_CONNECTED = 1;
  private static final int ON_DISCONNECTED = 2;
  private static final int ON_SIZED = 3;
  private static final int ON_SHARE_SRC_OPENED = 4;
  private static final int ON_SHARE_SRC_CLOSED = 5;
  private static final int ON_SHARE_SRC_UPDATED = 6;
  private static final int ON_SHARE_YUV_OPENED = 7;
  private static final int ON_SHARE_YUV_CLOSED = 8;
  private static final int ON_SHARE_YUV_UPDATED = 9;
  private static final int ON_CAPTURE_MJPEG_COMPLETION = 10;
  private static final int ON_CAPTURE_VIDEO_COMPLETION = 11;
  private static final int ON_EXCEPTION = 0x80FF;
  private static final int ON_INITIALIZED = 0x8000;
  private static final int ON_FIRMWARE_VERSION = 0x8001;
  private static final int ON_FIRMWARE_EDITION = 0x8002;
  private static final int ON_DVR_SETTINGS_JSON = 0x8003;
  private static final int ON_DVR_STATUS_JSON = 0x8004;
  private static final int ON_DVR_RECORDING = 0x8005;
  private static final int ON_FORMAT_TF_PREPARED = 0x8006;
  private static final int ON_FORMAT_TF_COMPLETION = 0x8007;
  private static final int ON_LOAD_PLAYBACK_PREPARED = 0x8008;
  private static final int ON_LOAD_PLAYBACK_ERROR = 0x8009;
  private static final int ON_LOAD_PLAYBACK_COMPLETION_JSON = 0x800A;
  private static final int ON_LOAD_PLAYBACK_EXIT = 0x800B;
  private static final int ON_PLAYBACK_PLAYING = 0x800C;
  private static final int ON_PLAYBACK_STARTED = 0x800D;
  private static final int ON_PLAYBACK_PAUSED = 0x800E;
  private static final int ON_PLAYBACK_STOPPED = 0x800F;
  private static final int ON_DOWNLOAD_FILE_PREPARED = 0x8010;
  private static final int ON_DOWNLOAD_FILE_ERROR = 0x8011;
  private static final int ON_DOWNLOAD_FILE_COMPLETION = 0x8012;
  private static final int ON_DOWNLOAD_FILE_PROGRESS = 0x8013;
  private static final int ON_DOWNLOAD_THUMBNAIL_PREPARED = 0x8014;
  private static final int ON_DOWNLOAD_THUMBNAIL_ERROR = 0x8015;
  private static final int ON_DOWNLOAD_THUMBNAIL_COMPLETION = 0x8016;
  private static final int ON_REVIEW_HISTORY_JSON = 0x8017;
  private static final int ON_UPGRADE_ERROR = 0x8018;
  private static final int ON_UPGRADE_READY = 0x8019;
  private static final int ON_UPGRADE_UPLOAD = 0x801A;
  private static final int ON_UPGRADE_EXECUTE = 0x801B;
  /**
   * Handle returned by nativeCreate. A value of 0 means destroyed, and every public method checks
   * it before any native call, returning false, 0 or null instead.
   */
  private long mNativePtr;
  /**
   * Receiver passed to nativeCreate. Event methods only pack their arguments into a Message and
   * post it, so they return at once on whatever thread calls them. The encode, PCM and H264
   * methods instead do their media work synchronously on that calling thread.
   */
  private DvrCallback mDvrCallback = new DvrCallback() {
    @Override
    public void onConnected() {
      if (DEBUG) Log.i(TAG, String.format("ON_CONNECTED"));

      sendEmptyMessage(ON_CONNECTED);
    }

    @Override
    public void onDisconnected() {
      if (DEBUG) Log.i(TAG, String.format("ON_DISCONNECTED"));

      // Posted before avRelease runs, so the disconnect message is queued even though the encoder,
      // audio track, decoder and Java-side surface list are torn down right here on the calling
      // thread, not on the Handler thread.
      sendEmptyMessage(ON_DISCONNECTED);
      avRelease();
    }

    @Override
    public void onSized(int width, int height) {
      if (DEBUG) Log.i(TAG, String.format("ON_SIZED size=%dx%d", width, height));

      // Width and height travel in arg1 and arg2, which the ON_SIZED case reads back in that
      // order.
      sendMessage(obtainMessage(ON_SIZED, width, height));
    }

    @Override
    public void onShareSrcOpened(ParcelFileDescriptor pfd, int n, int fmt, int fps, int w, int h) {
      if (DEBUG) Log.d(TAG, String.format("ON_SHARE_SRC_OPENED"));

      // Six values exceed Message's two int args, so they are boxed into an Object array.
      // handleMessage unpacks them by position (pfd, n, fmt, fps, w, h), so both sides must keep
      // this order.
      sendMessage(
          obtainMessage(
              ON_SHARE_SRC_OPENED, new Object[] {pfd, n, fmt, fps, w, h,}));
    }

    @Override
    public void onShareSrcClosed() {
      if (DEBUG) Log.d(TAG, String.format("ON_SHARE_SRC_CLOSED"));

      sendEmptyMessage(ON_SHARE_SRC_CLOSED);
    }

    @Override
    public void onShareSrcUpdated() {
      if (DEBUG) Log.v(TAG, String.format("ON_SHARE_SRC_UPDATED"));

      sendEmptyMessage(ON_SHARE_SRC_UPDATED);
    }

    @Override
    public void onShareYUVOpened(ParcelFileDescriptor pfd, int n, int fmt, int fps, int w, int h) {
      if (DEBUG) Log.d(TAG, String.format("ON_SHARE_YUV_OPENED"));

      // Same boxed layout as the source share; the ON_SHARE_YUV_OPENED case unpacks it in this
      // order.
      sendMessage(
          obtainMessage(
              ON_SHARE_YUV_OPENED, new Object[] {pfd, n, fmt, fps, w, h,}));
    }

    @Override
    public void onShareYUVClosed() {
      if (DEBUG) Log.d(TAG, String.format("ON_SHARE_YUV_CLOSED"));

      sendEmptyMessage(ON_SHARE_YUV_CLOSED);
    }

    @Override
    public void onShareYUVUpdated() {
      if (DEBUG) Log.v(TAG, String.format("ON_SHARE_YUV_UPDATED"));

      sendEmptyMessage(ON_SHARE_YUV_UPDATED);
    }

    @Override
    public void onCaptureMjpegCompletion(String filename) {
      if (DEBUG) Log.d(TAG, String.format("ON_CAPTURE_MJPEG_COMPLETION filename=%s", filename));

      sendMessage(obtainMessage(ON_CAPTURE_MJPEG_COMPLETION, filename));
    }

    @Override
    public void onCaptureVideoCompletion(String filename) {
      if (DEBUG) Log.d(TAG, String.format("ON_CAPTURE_VIDEO_COMPLETION filename=%s", filename));

      sendMessage(obtainMessage(ON_CAPTURE_VIDEO_COMPLETION, filename));
    }

    @Override
    public void onException() {
      if (DEBUG) Log.v(TAG, String.format("ON_EXCEPTION"));

      sendEmptyMessage(ON_EXCEPTION);
    }

    @Override
    public void onInitialized() {
      if (DEBUG) Log.v(TAG, String.format("ON_INITIALIZED"));

      sendEmptyMessage(ON_INITIALIZED);
    }

    @Override
    public void onFirmwareVersion(String firmwareVersion) {
      if (DEBUG) Log.v(TAG, String.format("ON_FIRMWARE_VERSION"));

      sendMessage(obtainMessage(ON_FIRMWARE_VERSION, firmwareVersion));
    }

    @Override
    public void onFirmwareEdition(String firmwareEdition) {
      if (DEBUG) Log.v(TAG, String.format("ON_FIRMWARE_EDITION"));

      sendMessage(obtainMessage(ON_FIRMWARE_EDITION, firmwareEdition));
    }

    @Override
    public void onDvrSettingsJson(String json) {
      if (DEBUG) Log.v(TAG, String.format("ON_DVR_SETTINGS_JSON"));

      sendMessage(obtainMessage(ON_DVR_SETTINGS_JSON, json));
    }

    @Override
    public void onDvrStatusJson(String json) {
      if (DEBUG) Log.v(TAG, String.format("ON_DVR_STATUS_JSON"));

      sendMessage(obtainMessage(ON_DVR_STATUS_JSON, json));
    }

    @Override
    public void onDvrRecording(int state, int time) {
      if (DEBUG) Log.i(TAG, String.format("ON_DVR_RECORDING TIME=%d", time));

      // state goes in arg1 and time in arg2, matching the reads in the ON_DVR_RECORDING case.
      sendMessage(obtainMessage(ON_DVR_RECORDING, state, time));
    }

    @Override
    public void onFormatTFPrepared() {
      if (DEBUG) Log.i(TAG, String.format("ON_FORMAT_TF_PREPARED"));

      sendEmptyMessage(ON_FORMAT_TF_PREPARED);
    }

    @Override
    public void onFormatTFCompletion() {
      if (DEBUG) Log.i(TAG, String.format("ON_FORMAT_TF_COMPLETION"));

      sendEmptyMessage(ON_FORMAT_TF_COMPLETION);
    }

    @Override
    public void onLoadPlaybackPrepared(int index) {
      if (DEBUG) Log.i(TAG, String.format("ON_LOAD_PLAYBACK_PREPARED index=%d", index));

      // The index rides in arg1; the ON_LOAD_PLAYBACK_PREPARED case ignores arg2 and obj.
      sendMessage(obtainMessage(ON_LOAD_PLAYBACK_PREPARED, index, 0, null));
    }

    @Override
    public void onLoadPlaybackError(int index) {
      if (DEBUG) Log.i(TAG, String.format("ON_LOAD_PLAYBACK_ERROR index=%d", index));

      sendMessage(obtainMessage(ON_LOAD_PLAYBACK_ERROR, index, 0, null));
    }

    @Override
    public void onLoadPlaybackCompletionJson(int index, String json) {
      if (DEBUG) {
        Log.i(TAG, String.format("ON_LOAD_PLAYBACK_COMPLETION_JSON json=%s", json));
      }

      // index goes in arg1 and the raw JSON in obj; parsing is deferred to the Handler thread in
      // onLoadPlaybackCompletionJson.
      sendMessage(obtainMessage(ON_LOAD_PLAYBACK_COMPLETION_JSON, index, 0, json));
    }

    @Override
    public void onLoadPlaybackExit(int index) {
      if (DEBUG) Log.i(TAG, String.format("ON_LOAD_PLAYBACK_EXIT index=%d", index));

      sendMessage(obtainMessage(ON_LOAD_PLAYBACK_EXIT, index, 0, null));
    }

    @Override
    public void onPlaybackPlaying(int index, int time) {
      if (DEBUG) Log.i(TAG, String.format("ON_PLAYBACK_PLAYING index=%d", index));

      // index goes in arg1 and the playing time in arg2.
      sendMessage(obtainMessage(ON_PLAYBACK_PLAYING, index, time));
    }

    @Override
    public void onPlaybackStarted() {
      if (DEBUG) Log.i(TAG, String.format("ON_PLAYBACK_STARTED"));

      sendEmptyMessage(ON_PLAYBACK_STARTED);
    }

    @Override
    public void onPlaybackPaused() {
      if (DEBUG) Log.i(TAG, String.format("ON_PLAYBACK_PAUSED"));

      sendEmptyMessage(ON_PLAYBACK_PAUSED);
    }

    @Override
    public void onPlaybackStopped() {
      if (DEBUG) Log.i(TAG, String.format("ON_PLAYBACK_STOPPED"));

      sendEmptyMessage(ON_PLAYBACK_STOPPED);
    }

    @Override
    public void onDownloadFilePrepared(String filename) {
      if (DEBUG) Log.d(TAG, String.format("ON_DOWNLOAD_FILE_PREPARED filename=%s", filename));

      sendMessage(obtainMessage(ON_DOWNLOAD_FILE_PREPARED, filename));
    }

    @Override
    public void onDownloadFileError(String filename) {
      if (DEBUG) Log.d(TAG, String.format("ON_DOWNLOAD_FILE_ERROR filename=%s", filename));

      sendMessage(obtainMessage(ON_DOWNLOAD_FILE_ERROR, filename));
    }

    @Override
    public void onDownloadFileCompletion(String filename) {
      if (DEBUG) Log.d(TAG, String.format("ON_DOWNLOAD_FILE_COMPLETION filename=%s", filename));

      sendMessage(obtainMessage(ON_DOWNLOAD_FILE_COMPLETION, filename));
    }

    @Override
    public void onDownloadFileProgress(int position, int max) {
      if (DEBUG) Log.i(TAG, String.format("ON_DOWNLOAD_FILE_PROGRESS %d / %d", position, max));

      // position and max are passed as a pair with no ratio computed here; 512 of 2048 arrives as
      // (512, 2048).
      sendMessage(obtainMessage(ON_DOWNLOAD_FILE_PROGRESS, position, max));
    }

    @Override
    public void onDownloadThumbnailPrepared(String filename) {
      if (DEBUG) {
        Log.d(TAG, String.format("ON_DOWNLOAD_THUMBNAIL_PREPARED filename=%s", filename));
      }

      sendMessage(obtainMessage(ON_DOWNLOAD_THUMBNAIL_PREPARED, filename));
    }

    @Override
    public void onDownloadThumbnailError(String filename) {
      if (DEBUG) Log.d(TAG, String.format("ON_DOWNLOAD_THUMBNAIL_ERROR filename=%s", filename));

      sendMessage(obtainMessage(ON_DOWNLOAD_THUMBNAIL_ERROR, filename));
    }

    @Override
    public void onDownloadThumbnailCompletion(String filename) {
      if (DEBUG) {
        Log.d(TAG, String.format("ON_DOWNLOAD_THUMBNAIL_COMPLETION filename=%s", filename));
      }

      sendMessage(obtainMessage(ON_DOWNLOAD_THUMBNAIL_COMPLETION, filename));
    }

    @Override
    public void onReviewHistoryJson(int index, long time, String json) {
      if (DEBUG) {
        Log.i(TAG, String.format("ON_REVIEW_HISTORY_JSON json=%s", json));
      }

      // time is a long and cannot ride in an int arg, so index, time and json are boxed into an
      // array read back at positions 0, 1 and 2.
      sendMessage(obtainMessage(ON_REVIEW_HISTORY_JSON, new Object[] {index, time, json}));
    }

    @Override
    public void onUpgradeError(int error, String json) {
      if (DEBUG) Log.d(TAG, String.format("ON_UPGRADE_ERROR error=%s", error));

      // The error code goes in arg1 and the accompanying JSON text in obj.
      sendMessage(obtainMessage(ON_UPGRADE_ERROR, error, 0, json));
    }

    @Override
    public void onUpgradeReady() {
      if (DEBUG) Log.d(TAG, String.format("ON_UPGRADE_READY"));

      sendEmptyMessage(ON_UPGRADE_READY);
    }

    @Override
    public void onUpgradeUpload(int position, int max) {
      if (DEBUG) Log.d(TAG, String.format("ON_UPGRADE_UPLOAD %d / %d", position, max));

      sendMessage(obtainMessage(ON_UPGRADE_UPLOAD, position, max));
    }

    @Override
    public void onUpgradeExecute() {
      if (DEBUG) Log.d(TAG, String.format("ON_UPGRADE_EXECUTE"));

      sendEmptyMessage(ON_UPGRADE_EXECUTE);
    }

    @Override
    public int onEncodeStart(String filename, int path, int fps, int width, int height) {
      if (DEBUG) Log.d(TAG, String.format("onEncodeStart"));

      // Builds the encoder only when none exists. A second start before onEncodeStop keeps the
      // first file and settings, and its own arguments are ignored. The returned value is the
      // YUV420 color format chosen by getColorFormat, or 0 when no encoder format in the accepted
      // range was found.
      if (null == mMP4Encoder) {
        mMP4Encoder = new MP4Encoder(filename, path, fps, width, height);
      }

      return mMP4Encoder.mColorFormat;
    }

    @Override
    public void onEncodeStream(byte[] frame, int size, long time) {
      if (DEBUG) Log.v(TAG, String.format("onEncodeStream"));

      // Frames arriving before onEncodeStart or after onEncodeStop are dropped without error.
      if (null != mMP4Encoder) {
        mMP4Encoder.onVideoFrame(frame, size, time);
      }
    }

    @Override
    public void onEncodeStop() {
      if (DEBUG) Log.d(TAG, String.format("onEncodeStop"));

      if (null != mMP4Encoder) {
        mMP4Encoder.release();
      }

      // Nulled outside the check so the next onEncodeStart always builds a fresh encoder and
      // output file.
      mMP4Encoder = null;
    }

    @Override
    public void onPcmStream(byte[] frame, int size, int rate) {
      if (DEBUG) Log.v(TAG, String.format("onPcmStream"));

      // Created lazily with the first frame's rate; later rate changes are handled inside
      // PcmPlayer.onFrame, and avRelease discards the player.
      if (null == mPcmPlayer) {
        mPcmPlayer = new PcmPlayer(rate);
      }

      mPcmPlayer.onFrame(frame, size, rate);
    }

    @Override
    public void onH264Stream(byte[] frame, int size, int w, int h, int fps) {
      if (DEBUG) Log.v(TAG, String.format("onH264Stream size=%d key=%b", size, (frame[4] & 0x1F) == 7));

      // Decoding runs synchronously on the caller's thread under this object's lock, the same lock
      // the surface add, remove and clean helpers take.
      playingH264(frame, size, w, h, fps);
    }

    @Override
    public void onCmdAny(int cmd, int mid, byte[] data) {
      // Only logged; raw command replies are not forwarded to any callback or listener.
      if (DEBUG) Log.v(TAG, String.format("onCmdAny cmd=%d mid=%d", cmd, mid));
    }
  };
  /**
   * Media helpers used from the native callback thread; avRelease releases and nulls the encoder,
   * the PCM player and the decoder.
   */
  private MP4Encoder mMP4Encoder;
  private PcmPlayer mPcmPlayer;
  private H264Player mH264Player;
  /**
   * Surfaces tracked on the Java side by key, only to choose the H264 decoder's output. They are
   * filled only when nativeGetDvrWeek reports Week.MONDAY's value.
   */
  private SparseArray<Surface> mSurfaces = new SparseArray<>();
  /** The keys of mSurfaces in the order they were added (SparseArray keeps them sorted by key). */
  private final List<Integer> mSurfaceKeys = new ArrayList<>();
  /**
   * Hashes of the last handled settings, status and config toString output. A value of 0 means
   * nothing was seen since construction or the last disconnect, so the next report is compared
   * against 0.
   */
  private int mDvrSettingsCode;
  private int mDvrStatusCode;
  private int mDvrConfigCode;
  /**
   * Position, audio and GPS flags: loaded from the dvr_config preferences at construction,
   * overwritten by each status JSON and copied into mDvrStatus.
   */
  protected DvrConfig mDvrConfig;
  /**
   * Initialized at declaration because field initializers run before the constructor body, where
   * initDvrSettings writes into it first.
   */
  protected DvrSettings mDvrSettings = new DvrSettings();
  protected DvrStatus mDvrStatus;
  /**
   * Open shared-memory readers; each is non-null only between its opened event and the matching
   * closed event.
   */
  protected Share mShareSrc;
  protected Share mShareYUV;

  /**
   * Catch-all listener from the constructor. Each event reaches it after the matching
   * single-purpose callback, and destroy sets it to null.
   */
  protected IDvrListener mDvrListener;
  protected OnConnectedCallback mOnConnectedCallback;
  protected OnDisconnectedCallback mOnDisconnectedCallback;
  protected OnSizedCallback mOnSizedCallback;
  protected OnShareSrcOpenedCallback mOnShareSrcOpenedCallback;
  protected OnShareSrcClosedCallback mOnShareSrcClosedCallback;
  protected OnShareSrcUpdatedCallback mOnShareSrcUpdatedCallback;
  protected OnShareSrcUpdatedNotifyCallback mOnShareSrcUpdatedNotifyCallback;
  protected OnShareYUVOpenedCallback mOnShareYUVOpenedCallback;
  protected OnShareYUVClosedCallback mOnShareYUVClosedCallback;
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
   * Media items per playback index, accumulated across completion events until that index exits,
   * the device disconnects or destroy runs.
   */
  private SparseArray<List<MediaItem>> mPlaybackCacheList = new SparseArray<>();

  static {
    // Loads the native library when the class is first initialized, before any native method on
    // this class can run.
    AppUtils.loadLibrary("dvr");
  }

  /**
   * Order matters: settings come from preferences first, and config is loaded before DvrStatus
   * copies position, audio and GPS from it. Both then feed the JSON handed to nativeCreate. With
   * no Application context nothing is loaded and the objects keep their own defaults.
   */
  protected AbstractDvr(IDvrListener l) {
    // init dvr settings
    initDvrSettings();

    {
      // init listener
      mDvrListener = l;
    }
    {
      // init dvr config
      mDvrConfig = new DvrConfig();
      // load saved dvr config
      initDvrConfig();
    }
    {
      // init dvr status
      mDvrStatus = new DvrStatus();
      // sync position
      mDvrStatus.setPosition(mDvrConfig.getPosition());
      // sync audio enable
      mDvrStatus.setAudioEnable(mDvrConfig.isAudioEnable());
      // sync gps enable
      mDvrStatus.setGpsEnable(mDvrConfig.isGpsEnable());
    }

    String json = null;
    {
      try {
        // On a fresh install the preference defaults give recordTime -1, brightness -1, isReverse
        // false, position 0, isAudioEnable true and isGpsEnable false in one flat object. If a put
        // throws, json stays null and nativeCreate receives null.
        JSONObject jo = new JSONObject();
        jo.put("recordTime", mDvrSettings.getRecordTime());
        jo.put("brightness", mDvrSettings.getBrightness());
        jo.put("isReverse", mDvrSettings.isReverse());
        jo.put("position", mDvrConfig.getPosition());
        jo.put("isAudioEnable", mDvrConfig.isAudioEnable());
        jo.put("isGpsEnable", mDvrConfig.isGpsEnable());
        json = jo.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // mDvrCallback is already set because field initializers ran before this body. The handle kept
    // here is used by every later native call.
    mNativePtr = nativeCreate(mDvrCallback, json);
  }

  /**
   * Runs on the Handler thread when the RELEASE message from destroy is handled, after the events
   * already queued before it.
   */
  protected abstract void release();

  /**
   * A key already present is ignored. A new key releases the current decoder so the next H264
   * frame builds one bound to the newest surface; with surfaces 42 then 7 tracked, adding 9 moves
   * output from 7 to 9.
   */
  private synchronized void addSurfaceByKey(int key, Surface surface) {
    if (-1 == mSurfaces.indexOfKey(key)) {
      mSurfaces.append(key, surface);
      mSurfaceKeys.add(key);

      if (null != mH264Player) {
        mH264Player.release();
        mH264Player = null;
      }
    }
  }

  /**
   * Removing an absent key does nothing. The decoder is released only when it renders to the
   * removed key, so removing an older surface leaves playback where it is. Otherwise the next
   * frame picks the newest remaining key.
   */
  private synchronized void removeSurfaceByKey(int key) {
    if (-1 != mSurfaces.indexOfKey(key)) {
      mSurfaces.remove(key);
      mSurfaceKeys.remove((Integer) key);

      if (null != mH264Player && mH264Player.mKey == key) {
        mH264Player.release();
        mH264Player = null;
      }
    }
  }

  /**
   * Drops all tracked surfaces and the decoder; until a surface is added again, playingH264 finds
   * none and discards frames.
   */
  private synchronized void cleanSurfaceBy() {
    mSurfaces.clear();
    mSurfaceKeys.clear();

    if (null != mH264Player) {
      mH264Player.release();
      mH264Player = null;
    }
  }

  /**
   * When there is no decoder and at least one surface is tracked, builds one from this frame's
   * size and fps; with no surfaces the frame is dropped. Each frame is then fed straight to the
   * decoder.
   */
  private synchronized void playingH264(byte[] frame, int size, int w, int h, int fps) {
    if (null == mH264Player) {
      int n = mSurfaces.size();
      if (n > 0) {
        // decode onto the most recently added surface
        int key = mSurfaceKeys.get(n - 1);
        // SparseArray index n - 1 holds the largest key, while mSurfaceKeys holds insertion order,
        // so adding 42 and then 7 selects 7 rather than 42.
        Surface surface = mSurfaces.get(key);

        mH264Player = new H264Player(w, h, fps, key, surface);
      }
    }

    if (null != mH264Player) {
      mH264Player.onFrame(frame, size);
    }
  }

  /**
   * Releases the encoder, PCM player and decoder, then forgets all Java-side surfaces. Each
   * reference is nulled even when already null, so later media callbacks rebuild their helpers
   * from scratch.
   */
  private void avRelease() {
    if (null != mMP4Encoder) {
      mMP4Encoder.release();
    }

    mMP4Encoder = null;

    if (null != mPcmPlayer) {
      mPcmPlayer.release();
    }

    mPcmPlayer = null;

    if (null != mH264Player) {
      mH264Player.release();
    }

    mH264Player = null;

    mSurfaces.clear();
    mSurfaceKeys.clear();
  }

  @Override
  public void destroy() {
    // Teardown order: surfaces are cleared and the connection closed while the handle is still
    // valid, then the native object is destroyed and the handle zeroed. The listener is dropped
    // before RELEASE is posted, so queued events still reach single callbacks but not the
    // listener. Media helpers and the playback cache are cleared even when the handle was already
    // 0, so a second destroy only repeats those steps on empty state.
    if (0 != mNativePtr) {
      {
        nativeCleanSurface(mNativePtr);
        nativeDisconnect(mNativePtr);
        nativeDestroy(mNativePtr);

        mNativePtr = 0;
        mDvrListener = null;

        sendEmptyMessage(RELEASE);
      }
    }

    {
      avRelease();
    }

    cleanPlaybackCacheList();
  }

  @Override
  public boolean connect(String address) {
    if (0 == mNativePtr) {
      return false;
    }

    return nativeConnect(mNativePtr, address);
  }

  @Override
  public void disconnect() {
    if (0 == mNativePtr) {
      return;
    }

    nativeDisconnect(mNativePtr);
  }

  @Override
  public boolean isConnected() {
    if (0 == mNativePtr) {
      return false;
    }

    return nativeIsConnected(mNativePtr);
  }

  @Override
  public int idConnected() {
    if (0 == mNativePtr) {
      return 0;
    }

    return nativeIdConnected(mNativePtr);
  }

  @Override
  public DvrConfig getDvrConfig() {
    // Returns the live shared object, not a copy; status JSON and preference loading change it in
    // place.
    return mDvrConfig;
  }

  @Override
  public DvrSettings getDvrSettings() {
    return mDvrSettings;
  }

  @Override
  public DvrStatus getDvrStatus() {
    return mDvrStatus;
  }

  @Override
  public String getDvrFilename() {
    if (0 == mNativePtr) {
      return null;
    }

    return nativeGetDvrFilename(mNativePtr);
  }

  @Override
  public int getWidth() {
    if (0 == mNativePtr) {
      return 0;
    }

    return nativeGetWidth(mNativePtr);
  }

  @Override
  public int getHeight() {
    if (0 == mNativePtr) {
      return 0;
    }

    return nativeGetHeight(mNativePtr);
  }

  @Override
  public boolean addSurface(int key, Surface surface) {
    if (0 == mNativePtr) {
      return false;
    }

    // The surface is also tracked in Java for H264 decoding only when the native week value equals
    // Week.MONDAY's value (1). It is always registered natively, and the native result is returned
    // whatever happened on the Java side.
    int week = nativeGetDvrWeek(mNativePtr);
    if (Week.MONDAY.value == week) {
      addSurfaceByKey(key, surface);
    }

    return nativeAddSurface(mNativePtr, key, surface);
  }

  @Override
  public boolean removeSurface(int key) {
    if (0 == mNativePtr) {
      return false;
    }

    // Mirrors addSurface: Java-side removal happens only under the same week value, while native
    // removal always runs.
    int week = nativeGetDvrWeek(mNativePtr);
    if (Week.MONDAY.value == week) {
      removeSurfaceByKey(key);
    }

    return nativeRemoveSurface(mNativePtr, key);
  }

  @Override
  public boolean addSurface(Surface surface) {
    // Keyed by the Surface's hashCode, so removeSurface(Surface) must get the same instance, or
    // one with an equal hashCode, to match.
    return addSurface(surface.hashCode(), surface);
  }

  @Override
  public boolean removeSurface(Surface surface) {
    return removeSurface(surface.hashCode());
  }

  @Override
  public boolean addSurface(SurfaceHolder holder) {
    // Keyed by the holder's hashCode, not its Surface's, so removal has to go through
    // removeSurface(SurfaceHolder) for the keys to agree.
    return addSurface(holder.hashCode(), holder.getSurface());
  }

  @Override
  public boolean removeSurface(SurfaceHolder holder) {
    return removeSurface(holder.hashCode());
  }

  @Override
  public boolean addSurface(SurfaceTexture texture) {
    // Wraps the texture in a new Surface on every call but keys it by the texture's hashCode, so
    // removeSurface(SurfaceTexture) with the same texture finds it. A second add of the same
    // texture is ignored on the Java side as a duplicate key.
    return addSurface(texture.hashCode(), new Surface(texture));
  }

  @Override
  public boolean removeSurface(SurfaceTexture texture) {
    return removeSurface(texture.hashCode());
  }

  @Override
  public boolean cleanSurface() {
    if (0 == mNativePtr) {
      return false;
    }

    int week = nativeGetDvrWeek(mNativePtr);
    // Java-side clearing follows the same week check as addSurface; the native clean always runs.
    if (Week.MONDAY.value == week) {
      cleanSurfaceBy();
    }

    return nativeCleanSurface(mNativePtr);
  }

  @Override
  public int countSurface() {
    if (0 == mNativePtr) {
      return 0;
    }

    return nativeCountSurface(mNativePtr);
  }

  @Override
  public void openShareSrc(int width, int height) {
    if (0 == mNativePtr) {
      return;
    }

    nativeOpenShareSrc(mNativePtr, width, height);
  }

  @Override
  public void closeShareSrc() {
    if (0 == mNativePtr) {
      return;
    }

    nativeCloseShareSrc(mNativePtr);
  }

  @Override
  public void openShareYUV(int width, int height) {
    if (0 == mNativePtr) {
      return;
    }

    nativeOpenShareYUV(mNativePtr, width, height);
  }

  @Override
  public void closeShareYUV() {
    if (0 == mNativePtr) {
      return;
    }

    nativeCloseShareYUV(mNativePtr);
  }

  /**
   * Hands the native source MemoryFile to Share.dup and returns its descriptor; after destroy it
   * returns null without asking native code.
   */
  public ParcelFileDescriptor dupShareSrc() {
    if (0 == mNativePtr) {
      return null;
    }

    MemoryFile mf = nativeGetSrcMemoryFile(mNativePtr);
    return Share.dup(mf);
  }

  public ParcelFileDescriptor dupShareYUV() {
    if (0 == mNativePtr) {
      return null;
    }

    MemoryFile mf = nativeGetYUVMemoryFile(mNativePtr);
    return Share.dup(mf);
  }

  @Override
  public boolean captureMjpeg(String filename) {
    if (0 == mNativePtr) {
      return false;
    }

    return nativeCaptureMjpeg(mNativePtr, filename);
  }

  @Override
  public boolean captureVideo(String filename, int milliseconds) {
    if (0 == mNativePtr) {
      return false;
    }

    return nativeCaptureVideo(mNativePtr, filename, milliseconds);
  }

  @Override
  public String getFirmwareVersion() {
    if (0 == mNativePtr) {
      return null;
    }

    return nativeGetFirmwareVersion(mNativePtr);
  }

  @Override
  public String getFirmwareEdition() {
    if (0 == mNativePtr) {
      return null;
    }

    return nativeGetFirmwareEdition(mNativePtr);
  }

  @Override
  public void cmdAny(int cmd, int mid, byte[] data) {
    if (0 == mNativePtr) {
      return;
    }

    nativeCmdAny(mNativePtr, cmd, mid, data);
  }

  @Override
  public void syncTime(int year, int month, int date, int hour, int minute, int second) {
    if (0 == mNativePtr) {
      return;
    }

    nativeSyncTime(mNativePtr, year, month, date, hour, minute, second);
  }

  @Override
  public void syncTime(long milliseconds) {
    // Converts epoch milliseconds in the default time zone. Calendar months start at 0, so March
    // reads as 2 and is sent as 3.
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(milliseconds));
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH) + 1;
    int date = c.get(Calendar.DATE);
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int minute = c.get(Calendar.MINUTE);
    int second = c.get(Calendar.SECOND);
    syncTime(year, month, date, hour, minute, second);
  }

  @Override
  public void syncTime() {
    // Same conversion for the current moment; 14:05:09 on the 7th sends date 7, hour 14, minute 5
    // and second 9.
    Calendar c = Calendar.getInstance();
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH) + 1;
    int date = c.get(Calendar.DATE);
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int minute = c.get(Calendar.MINUTE);
    int second = c.get(Calendar.SECOND);
    syncTime(year, month, date, hour, minute, second);
  }

  @Override
  public void syncGps(double longitude, double latitude, float speed) {
    if (0 == mNativePtr) {
      return;
    }

    nativeSyncGps(mNativePtr, longitude, latitude, speed);
  }

  @Override
  public void syncGps(Location location) {
    // A null location is skipped, so nothing is sent.
    if (null != location) {
      double longitude = location.getLongitude();
      double latitude = location.getLatitude();
      // m/s to km/h
      float speed = 3.6f * location.getSpeed();

      // A location reporting 10 m/s sends 36.0; longitude goes before latitude in the native call.
      syncGps(longitude, latitude, speed);
    }
  }

  @Override
  public void reviewHistory(int index, long[] timestamp, String datetime) {
    if (0 == mNativePtr) {
      return;
    }

    nativeReviewHistory(mNativePtr, index, timestamp, datetime);
  }

  @Override
  public void upgrade(String filename) {
    if (0 == mNativePtr) {
      return;
    }

    nativeUpgrade(mNativePtr, filename);
  }

  /**
   * Appends to any list already cached for the index, so two completions for index 0 with 5 and 3
   * items leave 8 cached. An empty list still creates the entry.
   */
  private void onLoadPlayback(int index, List<MediaItem> list) {
    List<MediaItem> l = mPlaybackCacheList.get(index);

    if (null == l) {
      l = new ArrayList<>();
      mPlaybackCacheList.append(index, l);
    }

    l.addAll(list);
  }

  /**
   * Clears the list before removing it, so a caller still holding it from getPlaybackCacheList
   * sees it emptied.
   */
  private void onExitPlayBack(int index) {
    List<MediaItem> l = mPlaybackCacheList.get(index);

    if (null != l) l.clear();

    mPlaybackCacheList.remove(index);
  }

  /**
   * Empties every cached list in place, then the map; used on disconnect and destroy.
   */
  private void cleanPlaybackCacheList() {
    int n = mPlaybackCacheList.size();
    for (int i = 0; i < n; i++) {
      List<MediaItem> l = mPlaybackCacheList.valueAt(i);
      l.clear();
    }

    mPlaybackCacheList.clear();
  }

  @Override
  public List<MediaItem> getPlaybackCacheList(int index) {
    // Returns the live cached list, or null when the index was never loaded or has since exited.
    return mPlaybackCacheList.get(index);
  }

  /**
   * Searches the list for the item's position and removes the first entry with the same picture
   * flag and index. Breaking right after remove stops the for-each from continuing over a modified
   * list. Nothing changes when the position has no list or no entry matches.
   */
  protected void deleteCacheList(MediaItem item) {
    int position = item.getPosition();

    List<MediaItem> list = mPlaybackCacheList.get(position);
    if (null != list) {
      for (MediaItem i : list) {
        if (i.isPicture() == item.isPicture() && i.getIndex() == item.getIndex()) {
          list.remove(i);
          break;
        }
      }
    }
  }

  /**
   * Pictures are never locked. For a video, the first cached video with the same position and
   * index is marked locked, so later reads of the cache see the lock.
   */
  protected void lockCacheList(MediaItem item) {
    if (!item.isPicture()) {
      int position = item.getPosition();

      List<MediaItem> list = mPlaybackCacheList.get(position);
      if (null != list) {
        for (MediaItem i : list) {
          if (i.isPicture() == false && i.getIndex() == item.getIndex()) {
            i.lock();
            break;
          }
        }
      }
    }
  }

  /**
   * Same match as lockCacheList, clearing the lock instead.
   */
  protected void unlockCacheList(MediaItem item) {
    if (!item.isPicture()) {
      int position = item.getPosition();

      List<MediaItem> list = mPlaybackCacheList.get(position);
      if (null != list) {
        for (MediaItem i : list) {
          if (i.isPicture() == false && i.getIndex() == item.getIndex()) {
            i.unlock();
            break;
          }
        }
      }
    }
  }

  @Override
  public String toString() {
    // Goes through isConnected and idConnected, so after destroy it shows false and 0 without
    // touching native code.
    return super.toString() + "{"
        + "isConnected = " + isConnected()
        + ", idConnected = " + idConnected()
        + "}";
  }

  @Override
  public void handleMessage(Message msg) {
    // Runs on the Handler's looper thread. Each case unpacks the arguments exactly as the matching
    // DvrCallback method packed them and calls the private handler of the same name. Unknown codes
    // fall through without effect.
    final int event = msg.what;
    switch (event) {
      // Reached only after destroy has zeroed the handle and dropped the listener.
      case RELEASE: {
        release();
        break;
      }
      case ON_CONNECTED: {
        if (DEBUG) Log.i(TAG, String.format("ON_CONNECTED"));

        onConnected();
        break;
      }
      case ON_DISCONNECTED: {
        if (DEBUG) Log.i(TAG, String.format("ON_DISCONNECTED"));

        onDisconnected();
        break;
      }
      case ON_SIZED: {
        final int width = msg.arg1;
        final int height = msg.arg2;

        if (DEBUG) Log.i(TAG, String.format("ON_SIZED size=%dx%d", width, height));

        onSized(width, height);
        break;
      }
      case ON_SHARE_SRC_OPENED: {
        if (DEBUG) Log.d(TAG, String.format("ON_SHARE_SRC_OPENED"));

        // Reads the array in the order onShareSrcOpened packed it; the casts and unboxing fail if
        // either side changes that layout.
        Object[] args = (Object[]) msg.obj;
        int n = 0;
        int i = 0;

        ParcelFileDescriptor pfd = (ParcelFileDescriptor) args[i++];
        n = (Integer) args[i++];
        int fmt = (Integer) args[i++];
        int fps = (Integer) args[i++];
        int w = (Integer) args[i++];
        int h = (Integer) args[i++];

        onShareSrcOpened(pfd, n, fmt, fps, w, h);
        break;
      }
      case ON_SHARE_SRC_CLOSED: {
        if (DEBUG) Log.d(TAG, String.format("ON_SHARE_SRC_CLOSED"));

        onShareSrcClosed();
        break;
      }
      case ON_SHARE_SRC_UPDATED: {
        if (DEBUG) Log.v(TAG, String.format("ON_SHARE_SRC_UPDATED"));

        onShareSrcUpdated();
        break;
      }
      case ON_SHARE_YUV_OPENED: {
        if (DEBUG) Log.d(TAG, String.format("ON_SHARE_YUV_OPENED"));

        Object[] args = (Object[]) msg.obj;
        int n = 0;
        int i = 0;

        ParcelFileDescriptor pfd = (ParcelFileDescriptor) args[i++];
        n = (Integer) args[i++];
        int fmt = (Integer) args[i++];
        int fps = (Integer) args[i++];
        int w = (Integer) args[i++];
        int h = (Integer) args[i++];

        onShareYUVOpened(pfd, n, fmt, fps, w, h);
        break;
      }
      case ON_SHARE_YUV_CLOSED: {
        if (DEBUG) Log.d(TAG, String.format("ON_SHARE_YUV_CLOSED"));

        onShareYUVClosed();
        break;
      }
      case ON_SHARE_YUV_UPDATED: {
        if (DEBUG) Log.v(TAG, String.format("ON_SHARE_YUV_UPDATED"));

        onShareYUVUpdated();
        break;
      }
      case ON_CAPTURE_MJPEG_COMPLETION: {
        String filename = (String) msg.obj;

        if (DEBUG) {
          Log.d(TAG, String.format("ON_CAPTURE_MJPEG_COMPLETION filename=%s", filename));
        }

        onCaptureMjpegCompletion(filename);
        break;
      }
      case ON_CAPTURE_VIDEO_COMPLETION: {
        String filename = (String) msg.obj;

        if (DEBUG) {
          Log.d(TAG, String.format("ON_CAPTURE_VIDEO_COMPLETION filename=%s", filename));
        }

        onCaptureVideoCompletion(filename);
        break;
      }
      case ON_EXCEPTION: {
        if (DEBUG) Log.v(TAG, String.format("ON_EXCEPTION"));

        onException();
        break;
      }
      case ON_INITIALIZED: {
        if (DEBUG) Log.v(TAG, String.format("ON_INITIALIZED"));

        onInitialized();
        break;
      }
      case ON_FIRMWARE_VERSION: {
        String firmwareVersion = (String) msg.obj;

        if (DEBUG) Log.v(TAG, String.format("ON_FIRMWARE_VERSION firmwareVersion=%s", firmwareVersion));

        onFirmwareVersion(firmwareVersion);
        break;
      }
      case ON_FIRMWARE_EDITION: {
        String firmwareEdition = (String) msg.obj;

        if (DEBUG) Log.v(TAG, String.format("ON_FIRMWARE_EDITION firmwareEdition=%s", firmwareEdition));

        onFirmwareEdition(firmwareEdition);
        break;
      }
      case ON_DVR_SETTINGS_JSON: {
        String json = (String) msg.obj;

        if (DEBUG) Log.v(TAG, String.format("ON_DVR_SETTINGS_JSON json=%s", json));

        onDvrSettingsJson(json);
        break;
      }
      case ON_DVR_STATUS_JSON: {
        String json = (String) msg.obj;

        if (DEBUG) Log.v(TAG, String.format("ON_DVR_STATUS_JSON json=%s", json));

        onDvrStatusJson(json);
        break;
      }
      case ON_DVR_RECORDING: {
        int state = msg.arg1;
        int time = msg.arg2;

        if (DEBUG) Log.i(TAG, String.format("ON_DVR_RECORDING time=%d", time));

        onDvrRecording(state, time);
        break;
      }
      case ON_FORMAT_TF_PREPARED: {
        if (DEBUG) Log.i(TAG, String.format("ON_FORMAT_TF_PREPARED"));

        onFormatTFPrepared();
        break;
      }
      case ON_FORMAT_TF_COMPLETION: {
        if (DEBUG) Log.i(TAG, String.format("ON_FORMAT_TF_COMPLETION"));

        onFormatTFCompletion();
        break;
      }
      case ON_LOAD_PLAYBACK_PREPARED: {
        int index = msg.arg1;

        if (DEBUG) Log.i(TAG, String.format("ON_LOAD_PLAYBACK_PREPARED index=%d", index));

        onLoadPlaybackPrepared(index);
        break;
      }
      case ON_LOAD_PLAYBACK_ERROR: {
        int index = msg.arg1;

        if (DEBUG) Log.i(TAG, String.format("ON_LOAD_PLAYBACK_ERROR index=%d", index));

        onLoadPlaybackError(index);
        break;
      }
      case ON_LOAD_PLAYBACK_COMPLETION_JSON: {
        int index = msg.arg1;
        String json = (String) msg.obj;

        if (DEBUG) {
          Log.i(TAG, String.format("ON_LOAD_PLAYBACK_COMPLETION_JSON json=%s", json));
        }

        onLoadPlaybackCompletionJson(index, json);
        break;
      }
      case ON_LOAD_PLAYBACK_EXIT: {
        int index = msg.arg1;

        if (DEBUG) Log.i(TAG, String.format("ON_LOAD_PLAYBACK_EXIT index=%d", index));

        onLoadPlaybackExit(index);
        break;
      }
      case ON_PLAYBACK_PLAYING: {
        int index = msg.arg1;
        int time = msg.arg2;

        if (DEBUG) Log.i(TAG, String.format("ON_PLAYBACK_PLAYING time=%d", time));

        onPlaybackPlaying(index, time);
        break;
      }
      case ON_PLAYBACK_STARTED: {
        if (DEBUG) Log.i(TAG, String.format("ON_PLAYBACK_STARTED"));

        onPlaybackStarted();
        break;
      }
      case ON_PLAYBACK_PAUSED: {
        if (DEBUG) Log.i(TAG, String.format("ON_PLAYBACK_PAUSED"));

        onPlaybackPaused();
        break;
      }
      case ON_PLAYBACK_STOPPED: {
        if (DEBUG) Log.i(TAG, String.format("ON_PLAYBACK_STOPPED"));

        onPlaybackStopped();
        break;
      }
      case ON_DOWNLOAD_FILE_PREPARED: {
        String filename = (String) msg.obj;

        if (DEBUG) {
          Log.d(TAG, String.format("ON_DOWNLOAD_FILE_PREPARED filename=%s", filename));
        }

        onDownloadFilePrepared(filename);
        break;
      }
      case ON_DOWNLOAD_FILE_ERROR: {
        String filename = (String) msg.obj;

        if (DEBUG) {
          Log.d(TAG, String.format("ON_DOWNLOAD_FILE_ERROR filename=%s", filename));
        }

        onDownloadFileError(filename);
        break;
      }
      case ON_DOWNLOAD_FILE_COMPLETION: {
        String filename = (String) msg.obj;

        if (DEBUG) {
          Log.d(TAG, String.format("ON_DOWNLOAD_FILE_COMPLETION filename=%s", filename));
        }

        onDownloadFileCompletion(filename);
        break;
      }
      case ON_DOWNLOAD_FILE_PROGRESS: {
        int position = msg.arg1;
        int max = msg.arg2;

        if (DEBUG) Log.i(TAG, String.format("ON_DOWNLOAD_FILE_PROGRESS %d / %d", position, max));

        onDownloadFileProgress(position, max);
        break;
      }
      case ON_DOWNLOAD_THUMBNAIL_PREPARED: {
        String filename = (String) msg.obj;

        if (DEBUG) {
          Log.d(TAG, String.format("ON_DOWNLOAD_THUMBNAIL_PREPARED filename=%s", filename));
        }

        onDownloadThumbnailPrepared(filename);
        break;
      }
      case ON_DOWNLOAD_THUMBNAIL_ERROR: {
        String filename = (String) msg.obj;

        if (DEBUG) {
          Log.d(TAG, String.format("ON_DOWNLOAD_THUMBNAIL_ERROR filename=%s", filename));
        }

        onDownloadThumbnailError(filename);
        break;
      }
      case ON_DOWNLOAD_THUMBNAIL_COMPLETION: {
        String filename = (String) msg.obj;

        if (DEBUG) {
          Log.d(TAG, String.format("ON_DOWNLOAD_THUMBNAIL_COMPLETION filename=%s", filename));
        }

        onDownloadThumbnailCompletion(filename);
        break;
      }
      case ON_REVIEW_HISTORY_JSON: {
        // index and time unbox from Integer and Long, matching the autoboxing of the int and long
        // in onReviewHistoryJson.
        Object[] args = (Object[]) msg.obj;
        int index = (Integer) args[0];
        long timestamp = (Long) args[1];
        String json = (String) args[2];

        if (DEBUG) Log.d(TAG, String.format("ON_REVIEW_HISTORY_JSON json=%s", json));

        onReviewHistoryJson(index, timestamp, json);
        break;
      }
      case ON_UPGRADE_ERROR: {
        int error = msg.arg1;
        String json = (String) msg.obj;

        if (DEBUG) Log.i(TAG, String.format("ON_UPGRADE_ERROR error=%d", error));

        onUpgradeError(error, json);
        break;
      }
      case ON_UPGRADE_READY: {
        if (DEBUG) Log.i(TAG, String.format("ON_UPGRADE_READY"));

        onUpgradeReady();
        break;
      }
      case ON_UPGRADE_UPLOAD: {
        int position = msg.arg1;
        int max = msg.arg2;

        if (DEBUG) Log.i(TAG, String.format("ON_UPGRADE_UPLOAD %d / %d", position, max));

        onUpgradeUpload(position, max);
        break;
      }
      case ON_UPGRADE_EXECUTE: {
        if (DEBUG) Log.i(TAG, String.format("ON_UPGRADE_EXECUTE"));

        onUpgradeExecute();
        break;
      }
    }
  }

  /**
   * The event handlers below share this shape: the single-purpose callback first, then the
   * listener, each skipped when null.
   */
  private void onConnected() {
    // notify OnConnectedCallback
    if (null != mOnConnectedCallback) {
      mOnConnectedCallback.onConnect(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onConnected(this);
    }
  }

  /**
   * Marks config, settings and status unsynced and zeroes their hashes. Unless a new hash is
   * itself 0, the first reports after reconnecting count as changes and trigger saves and
   * notifications again. Cached playback lists are emptied before any callback runs.
   */
  private void onDisconnected() {
    {
      // clean dvr config
      mDvrConfig.setSync(false);
      mDvrConfigCode = 0;
    }

    {
      // clean dvr settings
      mDvrSettings.setSync(false);
      mDvrSettingsCode = 0;
    }

    {
      // clean dvr status
      mDvrStatus.setSync(false);
      mDvrStatusCode = 0;
    }

    {
      // clean cache list
      cleanPlaybackCacheList();
    }

    // notify OnDisconnectedCallback
    if (null != mOnDisconnectedCallback) {
      mOnDisconnectedCallback.onDisconnected(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onDisconnected(this);
    }
  }

  private void onSized(int width, int height) {
    // notify OnSizedCallback
    if (null != mOnSizedCallback) {
      mOnSizedCallback.onSized(this, width, height);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onSized(this, width, height);
    }
  }

  /**
   * Only the first open while no share is held takes effect; a repeated open is ignored and
   * notifies nobody. The share first maps the passed descriptor, and if newMemoryFile reports
   * failure it uses the native MemoryFile instead. Either way mShareSrc is set and listeners are
   * notified.
   */
  private void onShareSrcOpened(ParcelFileDescriptor pfd, int n, int fmt, int fps, int width, int height) {
    boolean success = false;

    if (null == mShareSrc) {
      Share share = new Share();

      if (!share.newMemoryFile(pfd, n)) {
        MemoryFile mf = nativeGetSrcMemoryFile(mNativePtr);
        share.ptrMemoryFile(mf, n);
      }

      mShareSrc = share;
      success = true;
    }

    if (success) {
      // notify OnShareSrcOpenedCallback
      if (null != mOnShareSrcOpenedCallback) {
        mOnShareSrcOpenedCallback.onOpened(this, pfd, n, fmt, fps, width, height);
      }

      // notify IDvrListener
      if (null != mDvrListener) {
        mDvrListener.onShareSrcOpened(this, pfd, n, fmt, fps, width, height);
      }
    }
  }

  /**
   * Closes and forgets the share. A close with nothing open notifies nobody, which keeps opened
   * and closed notifications paired.
   */
  private void onShareSrcClosed() {
    boolean success = false;

    if (null != mShareSrc) {
      mShareSrc.close();
      mShareSrc = null;
      success = true;
    }

    if (success) {
      // notify OnShareSrcClosedCallback
      if (null != mOnShareSrcClosedCallback) {
        mOnShareSrcClosedCallback.onClosed(this);
      }

      // notify IDvrListener
      if (null != mDvrListener) {
        mDvrListener.onShareSrcClosed(this);
      }
    }
  }

  /**
   * Ignored while no share is open. The data callback takes precedence: when set, the share is
   * read and a frame delivered only if read succeeds, and the notify-only callback is then
   * skipped. The listener hears of every update either way.
   */
  private void onShareSrcUpdated() {
    if (null == mShareSrc) {
      return;
    }

    if (null != mOnShareSrcUpdatedCallback) {
      if (mShareSrc.read()) {
        byte[] src = mShareSrc.mBody;
        int n = mShareSrc.n;
        int fmt = mShareSrc.fmt;
        int fps = mShareSrc.fps;
        int width = mShareSrc.width;
        int height = mShareSrc.height;
        long timestamp = mShareSrc.timestamp;

        mOnShareSrcUpdatedCallback.onUpdated(this, src, n, fmt, fps, width, height, timestamp);
      }
    } else if (null != mOnShareSrcUpdatedNotifyCallback) {
      mOnShareSrcUpdatedNotifyCallback.onUpdatedNotify(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onShareSrcUpdated(this);
    }
  }

  /**
   * Same rules as the source share, using the YUV memory file as the fallback.
   */
  private void onShareYUVOpened(ParcelFileDescriptor pfd, int n, int fmt, int fps, int width, int height) {
    boolean success = false;

    if (null == mShareYUV) {
      Share share = new Share();

      if (!share.newMemoryFile(pfd, n)) {
        MemoryFile mf = nativeGetYUVMemoryFile(mNativePtr);
        share.ptrMemoryFile(mf, n);
      }

      mShareYUV = share;
      success = true;
    }

    if (success) {
      // notify OnShareYUVOpenedCallback
      if (null != mOnShareYUVOpenedCallback) {
        mOnShareYUVOpenedCallback.onOpened(this, pfd, n, fmt, fps, width, height);
      }

      // notify IDvrListener
      if (null != mDvrListener) {
        mDvrListener.onShareYUVOpened(this, pfd, n, fmt, fps, width, height);
      }
    }
  }

  private void onShareYUVClosed() {
    boolean success = false;

    if (null != mShareYUV) {
      mShareYUV.close();
      mShareYUV = null;
      success = true;
    }

    if (success) {
      // notify OnShareYUVClosedCallback
      if (null != mOnShareYUVClosedCallback) {
        mOnShareYUVClosedCallback.onClosed(this);
      }

      // notify IDvrListener
      if (null != mDvrListener) {
        mDvrListener.onShareYUVClosed(this);
      }
    }
  }

  /**
   * Same precedence as onShareSrcUpdated: data callback over notify-only callback, listener
   * always.
   */
  private void onShareYUVUpdated() {
    if (null == mShareYUV) {
      return;
    }

    if (null != mOnShareYUVUpdatedCallback) {
      if (mShareYUV.read()) {
        byte[] src = mShareYUV.mBody;
        int n = mShareYUV.n;
        int fmt = mShareYUV.fmt;
        int fps = mShareYUV.fps;
        int width = mShareYUV.width;
        int height = mShareYUV.height;
        long timestamp = mShareYUV.timestamp;

        mOnShareYUVUpdatedCallback.onUpdated(this, src, n, fmt, fps, width, height, timestamp);
      }
    } else if (null != mOnShareYUVUpdatedNotifyCallback) {
      mOnShareYUVUpdatedNotifyCallback.onUpdatedNotify(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onShareYUVUpdated(this);
    }
  }

  private void onCaptureMjpegCompletion(String filename) {
    // notify OnCaptureMjpegCompletionCallback
    if (null != mOnCaptureMjpegCompletionCallback) {
      mOnCaptureMjpegCompletionCallback.onCompletion(this, filename);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onCaptureMjpegCompletion(this, filename);
    }
  }

  private void onCaptureVideoCompletion(String filename) {
    // notify OnCaptureVideoCompletionCallback
    if (null != mOnCaptureVideoCompletionCallback) {
      mOnCaptureVideoCompletionCallback.onCompletion(this, filename);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onCaptureVideoCompletion(this, filename);
    }
  }

  private void onException() {
    // notify OnExceptionCallback
    if (null != mOnExceptionCallback) {
      mOnExceptionCallback.onException(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onException(this);
    }
  }

  /**
   * Marks config and settings synced; status is marked synced only by onDvrStatusJson.
   */
  private void onInitialized() {
    {
      // sync dvr config
      mDvrConfig.setSync(true);
    }

    {
      // sync dvr settings
      mDvrSettings.setSync(true);
    }

    // notify OnInitializedCallback
    if (null != mOnInitializedCallback) {
      mOnInitializedCallback.onInitialized(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onInitialized(this);
    }
  }

  private void onFirmwareVersion(String firmwareVersion) {
    // notify OnFirmwareVersionCallback
    if (null != mOnFirmwareVersionCallback) {
      mOnFirmwareVersionCallback.onFirmwareVersion(this, firmwareVersion);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onFirmwareVersion(this, firmwareVersion);
    }
  }

  private void onFirmwareEdition(String firmwareEdition) {
    // notify OnFirmwareEditionCallback
    if (null != mOnFirmwareEditionCallback) {
      mOnFirmwareEditionCallback.onFirmwareEdition(this, firmwareEdition);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onFirmwareEdition(this, firmwareEdition);
    }
  }

  /**
   * Parses the settings JSON into mDvrSettings, defaulting missing keys to -1, -1 and false. If
   * parsing throws, fields set before the failure keep their new values and the rest stay as they
   * were. Settings are saved and listeners notified only when the hash of mDvrSettings.toString()
   * differs from the last one, so identical repeats are silent.
   */
  private void onDvrSettingsJson(String json) {
    try {
      JSONObject jo = new JSONObject(json);

      {
        // sync
        mDvrSettings.setSync(true);
      }

      {
        // record time
        final String key = "recordTime";

        // A recordTime present with a non-numeric value throws here, skipping brightness and
        // isReverse, while sync has already been set true.
        int v = (jo.has(key) ? jo.getInt(key) : -1);
        mDvrSettings.setRecordTime(v);
      }

      {
        // brightness
        final String key = "brightness";

        int v = (jo.has(key) ? jo.getInt(key) : -1);
        mDvrSettings.setBrightness(v);
      }

      {
        // reverse
        final String key = "isReverse";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrSettings.setReverse(b);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Runs even after a parse error, so a partial update can still be saved and notified. A field
    // that DvrSettings.toString leaves out can never trigger a save or notification.
    int code = mDvrSettings.toString().hashCode();

    if (mDvrSettingsCode != code) {
      // Saved before the hash is stored and before notifications, so callbacks run after the
      // preferences write has been queued.
      saveDvrSettings();
      mDvrSettingsCode = code;

      // notify OnDvrSettingsCallback
      if (null != mOnDvrSettingsCallback) {
        mOnDvrSettingsCallback.onDvrSettings(this, mDvrSettings);
      }

      // notify IDvrListener
      if (null != mDvrListener) {
        mDvrListener.onDvrSettings(this, mDvrSettings);
      }
    }
  }

  /**
   * Fills mDvrStatus from the status JSON with false for missing flags, 0 for a missing position
   * and -1 for a missing week. Position, audio and GPS go through mDvrConfig and are copied back
   * into the status. Config and status are then change-checked separately: a config change is
   * persisted without notifying anyone, a status change notifies without persisting.
   */
  private void onDvrStatusJson(String json) {
    try {
      JSONObject jo = new JSONObject(json);

      {
        // sync
        mDvrStatus.setSync(true);
      }

      {
        // multi
        final String key = "isMulti";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrStatus.setMulti(b);
      }

      {
        // TF exist
        final String key = "isTFExist";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrStatus.setTFExist(b);
      }

      {
        // TF error
        final String key = "isTFError";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrStatus.setTFError(b);
      }

      {
        // recording
        final String key = "isRecording";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrStatus.setRecording(b);
      }

      {
        // SOS recording
        final String key = "isSosRecording";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrStatus.setSosRecording(b);
      }

      {
        // TF full
        final String key = "isTFFull";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrStatus.setTFFull(b);
      }

      {
        // wifi connected
        final String key = "isWifiConnected";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrStatus.setWifiConnected(b);
      }

      {
        // position
        final String key = "position";

        // A status without position resets the config, and so the saved preference, to 0.
        int v = (jo.has(key) ? jo.getInt(key) : 0);
        mDvrConfig.setPosition(v);
      }

      {
        // audio enable
        final String key = "isAudioEnable";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrConfig.setAudioEnable(b);
      }

      {
        // gps enable
        final String key = "isGpsEnable";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrConfig.setGpsEnable(b);
      }

      {
        // sync position
        mDvrStatus.setPosition(mDvrConfig.getPosition());
        // sync audio enable
        mDvrStatus.setAudioEnable(mDvrConfig.isAudioEnable());
        // sync gps enable
        mDvrStatus.setGpsEnable(mDvrConfig.isGpsEnable());
      }

      {
        // playback
        final String key = "isPlayback";

        boolean b = (jo.has(key) ? jo.getBoolean(key) : false);
        mDvrStatus.setPlayback(b);
      }

      {
        // week
        final String key = "week";

        int v = (jo.has(key) ? jo.getInt(key) : -1);
        // The week stored here is not what the surface methods and list parser consult; they call
        // nativeGetDvrWeek themselves.
        mDvrStatus.setWeek(v);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    {
      // Also runs after a parse error; only a changed config hash rewrites dvr_config.
      int code = mDvrConfig.toString().hashCode();
      if (mDvrConfigCode != code) {
        mDvrConfigCode = code;
        // save dvr config
        saveDvrConfig();
      }
    }

    {
      // Listeners get the same live mDvrStatus object each time, not a snapshot.
      int code = mDvrStatus.toString().hashCode();

      if (mDvrStatusCode != code) {
        mDvrStatusCode = code;

        // notify OnDvrStatusCallback
        if (null != mOnDvrStatusCallback) {
          mOnDvrStatusCallback.onDvrStatus(this, mDvrStatus);
        }

        // notify IDvrListener
        if (null != mDvrListener) {
          mDvrListener.onDvrStatus(this, mDvrStatus);
        }
      }
    }
  }

  private void onDvrRecording(int state, int time) {
    // notify OnDvrRecordingCallback
    if (null != mOnDvrRecordingCallback) {
      mOnDvrRecordingCallback.onDvrRecording(this, state, time);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onDvrRecording(this, state, time);
    }
  }

  private void onFormatTFPrepared() {
    // notify OnFormatTFPreparedCallback
    if (null != mOnFormatTFPreparedCallback) {
      mOnFormatTFPreparedCallback.onPrepared(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onFormatTFPrepared(this);
    }
  }

  private void onFormatTFCompletion() {
    // notify OnFormatTFCompletionCallback
    if (null != mOnFormatTFCompletionCallback) {
      mOnFormatTFCompletionCallback.onCompletion(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onFormatTFCompletion(this);
    }
  }

  private void onLoadPlaybackPrepared(int index) {
    // notify OnLoadPlaybackPreparedCallback
    if (null != mOnLoadPlaybackPreparedCallback) {
      mOnLoadPlaybackPreparedCallback.onPrepared(this, index);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onLoadPlaybackPrepared(this, index);
    }
  }

  private void onLoadPlaybackError(int index) {
    // notify OnLoadPlaybackErrorCallback
    if (null != mOnLoadPlaybackErrorCallback) {
      mOnLoadPlaybackErrorCallback.onError(this, index);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onLoadPlaybackError(this, index);
    }
  }

  /**
   * Builds MediaItems from the list array, keeping only entries whose position equals index and
   * which carry index, type, name and datetime. The result is appended to the cache for index, and
   * the same list object goes to both callbacks. A parse error keeps items added before it. A week
   * value other than SUNDAY's or MONDAY's adds nothing, yet the empty list is still cached and
   * delivered.
   */
  private void onLoadPlaybackCompletionJson(int index, String json) {
    List<MediaItem> list = new ArrayList<>();

    try {
      JSONArray ja = new JSONObject(json).getJSONArray("list");
      int n = ja.length();
      // Queried once per message, so one order applies to the whole array.
      int week = nativeGetDvrWeek(mNativePtr);

      for (int i = 0; i < n; i++) {
        JSONObject jo = null;

        // SUNDAY keeps the order, MONDAY reverses it
        if (Week.SUNDAY.value == week) {
          jo = ja.getJSONObject(i);
        } else if (Week.MONDAY.value == week) {
          // With n = 3 this branch reads elements 2, 1 and 0.
          jo = ja.getJSONObject(n - i - 1);
        }

        if (null != jo) {
          MediaItem item = new MediaItem();

          {
            // position
            final String key = "position";

            int v = (jo.has(key) ? jo.getInt(key) : -1);
            item.setPosition(v);
          }

          {
            // index
            final String key = "index";

            int v = (jo.has(key) ? jo.getInt(key) : -1);
            item.setIndex(v);
          }

          {
            // type
            final String key = "type";

            int v = (jo.has(key) ? jo.getInt(key) : -1);
            item.setType(v);
          }

          {
            // name
            final String key = "name";

            String s = (jo.has(key) ? jo.getString(key) : null);
            item.setName(s);
          }

          {
            // datetime
            final String key = "datetime";

            String s = (jo.has(key) ? jo.getString(key) : null);
            item.setDatetime(s);
          }

          {
            // lock
            final String key = "isLock";

            boolean v = (jo.has(key) ? jo.getBoolean(key) : false);
            item.setLock(v);
          }

          // Loading index 1 keeps an entry with position 1 and index 7, but drops one with
          // position 0 or one lacking name; isLock is optional and defaults to false.
          if (index == item.getPosition()) {
            if (-1 != item.getIndex()
                && -1 != item.getType()
                && null != item.getName()
                && null != item.getDatetime()) {
              list.add(item);
            }
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    {
      onLoadPlayback(index, list);
    }

    // notify OnLoadPlaybackCompletionCallback
    if (null != mOnLoadPlaybackCompletionCallback) {
      mOnLoadPlaybackCompletionCallback.onCompletion(this, index, list);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onLoadPlaybackCompletion(this, index, list);
    }
  }

  /**
   * Drops the cached list before notifying, so getPlaybackCacheList(index) already returns null
   * inside the callbacks.
   */
  private void onLoadPlaybackExit(int index) {
    {
      onExitPlayBack(index);
    }

    // notify OnLoadPlaybackExitCallback
    if (null != mOnLoadPlaybackExitCallback) {
      mOnLoadPlaybackExitCallback.onExit(this, index);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onLoadPlaybackExit(this, index);
    }
  }

  private void onPlaybackPlaying(int index, int time) {
    // notify OnPlaybackPlayingCallback
    if (null != mOnPlaybackPlayingCallback) {
      mOnPlaybackPlayingCallback.onPlaying(this, index, time);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onPlaybackPlaying(this, index, time);
    }
  }

  private void onPlaybackStarted() {
    // notify OnPlaybackStartedCallback
    if (null != mOnPlaybackStartedCallback) {
      mOnPlaybackStartedCallback.onStarted(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onPlaybackStarted(this);
    }
  }

  private void onPlaybackPaused() {
    // notify OnPlaybackPausedCallback
    if (null != mOnPlaybackPausedCallback) {
      mOnPlaybackPausedCallback.onPaused(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onPlaybackPaused(this);
    }
  }

  private void onPlaybackStopped() {
    // notify OnPlaybackStoppedCallback
    if (null != mOnPlaybackStoppedCallback) {
      mOnPlaybackStoppedCallback.onStopped(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onPlaybackStopped(this);
    }
  }

  private void onDownloadFilePrepared(String filename) {
    // notify OnDownloadFilePreparedCallback
    if (null != mOnDownloadFilePreparedCallback) {
      mOnDownloadFilePreparedCallback.onPrepared(this, filename);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onDownloadFilePrepared(this, filename);
    }
  }

  private void onDownloadFileError(String filename) {
    // notify OnDownloadFileErrorCallback
    if (null != mOnDownloadFileErrorCallback) {
      mOnDownloadFileErrorCallback.onError(this, filename);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onDownloadFileError(this, filename);
    }
  }

  private void onDownloadFileCompletion(String filename) {
    // notify OnDownloadFileCompletionCallback
    if (null != mOnDownloadFileCompletionCallback) {
      mOnDownloadFileCompletionCallback.onCompletion(this, filename);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onDownloadFileCompletion(this, filename);
    }
  }

  private void onDownloadFileProgress(int position, int max) {
    // notify OnDownloadFileProgressCallback
    if (null != mOnDownloadFileProgressCallback) {
      mOnDownloadFileProgressCallback.onProgress(this, position, max);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onDownloadFileProgress(this, position, max);
    }
  }

  private void onDownloadThumbnailPrepared(String filename) {
    // notify OnDownloadThumbnailPreparedCallback
    if (null != mOnDownloadThumbnailPreparedCallback) {
      mOnDownloadThumbnailPreparedCallback.onPrepared(this, filename);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onDownloadThumbnailPrepared(this, filename);
    }
  }

  private void onDownloadThumbnailError(String filename) {
    // notify OnDownloadThumbnailErrorCallback
    if (null != mOnDownloadThumbnailErrorCallback) {
      mOnDownloadThumbnailErrorCallback.onError(this, filename);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onDownloadThumbnailError(this, filename);
    }
  }

  private void onDownloadThumbnailCompletion(String filename) {
    // notify OnDownloadThumbnailCompletionCallback
    if (null != mOnDownloadThumbnailCompletionCallback) {
      mOnDownloadThumbnailCompletionCallback.onCompletion(this, filename);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onDownloadThumbnailCompletion(this, filename);
    }
  }

  /**
   * Returns before parsing when nobody would receive the result. A null json delivers a null item,
   * as does JSON that cannot be parsed at all. An error after the ReviewItem exists delivers it
   * partly filled. Missing keys default to -1 for position and index, 0 for time, duration and
   * target, and null for the strings.
   */
  private void onReviewHistoryJson(int index, long time, String json) {
    if (null == mOnReviewHistoryCallback && null == mDvrListener) {
      return;
    }

    ReviewItem item = null;

    if (null != json) {
      try {
        JSONObject jo = new JSONObject(json);

        {
          item = new ReviewItem();

          {
            // position
            final String key = "position";
            int v = (jo.has(key) ? jo.getInt(key) : -1);
            item.setPosition(v);
          }

          {
            // time
            final String key = "time";
            long v = (jo.has(key) ? jo.getLong(key) : 0);
            item.setTime(v);
          }

          {
            // index
            final String key = "index";
            int v = (jo.has(key) ? jo.getInt(key) : -1);
            item.setIndex(v);
          }

          {
            // datetime
            final String key = "datetime";
            String v = (jo.has(key) ? jo.getString(key) : null);
            item.setDatetime(v);
          }

          {
            // duration
            final String key = "duration";
            int v = (jo.has(key) ? jo.getInt(key) : 0);
            item.setDuration(v);
          }

          {
            // target
            final String key = "target";
            long v = (jo.has(key) ? jo.getLong(key) : 0);
            item.setTarget(v);
          }

          {
            // filename
            final String key = "filename";
            String v = (jo.has(key) ? jo.getString(key) : null);
            item.setFilename(v);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // notify OnReviewHistoryCallback
    if (null != mOnReviewHistoryCallback) {
      mOnReviewHistoryCallback.onReviewHistory(this, index, time, item);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onReviewHistory(this, index, time, item);
    }
  }

  private void onUpgradeError(int error, String json) {
    // notify OnUpgradeErrorCallback
    if (null != mOnUpgradeErrorCallback) {
      mOnUpgradeErrorCallback.onError(this, error, json);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onUpgradeError(this, error, json);
    }
  }

  private void onUpgradeReady() {
    // notify OnUpgradeReadyCallback
    if (null != mOnUpgradeReadyCallback) {
      mOnUpgradeReadyCallback.onReady(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onUpgradeReady(this);
    }
  }

  private void onUpgradeUpload(int position, int max) {
    // notify OnUpgradeUploadCallback
    if (null != mOnUpgradeUploadCallback) {
      mOnUpgradeUploadCallback.onUpload(this, position, max);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onUpgradeUpload(this, position, max);
    }
  }

  private void onUpgradeExecute() {
    // notify OnUpgradeExecuteCallback
    if (null != mOnUpgradeExecuteCallback) {
      mOnUpgradeExecuteCallback.onExecute(this);
    }

    // notify IDvrListener
    if (null != mDvrListener) {
      mDvrListener.onUpgradeExecute(this);
    }
  }

  /**
   * Loads settings from the private dvr_settings preferences, defaulting to -1, -1 and false. With
   * no Application context the settings keep whatever their own constructor set.
   */
  private void initDvrSettings() {
    Context context = Utils.getApplication();

    if (null != context) {
      SharedPreferences sp;
      final String name = "dvr_settings";
      sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);

      mDvrSettings.setRecordTime(sp.getInt("recordTime", -1));
      mDvrSettings.setBrightness(sp.getInt("brightness", -1));
      mDvrSettings.setReverse(sp.getBoolean("isReverse", false));
    }
  }

  /**
   * Writes the same three keys initDvrSettings reads; apply queues the write and returns without
   * waiting for storage.
   */
  private void saveDvrSettings() {
    Context context = Utils.getApplication();

    if (null != context) {
      SharedPreferences sp;
      final String name = "dvr_settings";
      sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();

      editor.putInt("recordTime", mDvrSettings.getRecordTime());
      editor.putInt("brightness", mDvrSettings.getBrightness());
      editor.putBoolean("isReverse", mDvrSettings.isReverse());
      editor.apply();
    }
  }

  /**
   * Audio defaults to enabled here, while a status JSON missing isAudioEnable turns it off.
   */
  private void initDvrConfig() {
    Context context = Utils.getApplication();

    if (null != context) {
      SharedPreferences sp;
      final String name = "dvr_config";
      sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);

      mDvrConfig.setPosition(sp.getInt("position", 0));
      mDvrConfig.setAudioEnable(sp.getBoolean("isAudioEnable", true));
      mDvrConfig.setGpsEnable(sp.getBoolean("isGpsEnable", false));
    }
  }

  /**
   * Writes the keys initDvrConfig reads, so the next construction starts from the last reported
   * position, audio and GPS values.
   */
  private void saveDvrConfig() {
    Context context = Utils.getApplication();

    if (null != context) {
      SharedPreferences sp;
      final String name = "dvr_config";
      sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();

      editor.putInt("position", mDvrConfig.getPosition());
      editor.putBoolean("isAudioEnable", mDvrConfig.isAudioEnable());
      editor.putBoolean("isGpsEnable", mDvrConfig.isGpsEnable());
      editor.apply();
    }
  }

  /**
   * Each setter replaces the single callback for its event, and passing null turns it off; the
   * IDvrListener still receives the event.
   */
  @Override
  public void setOnConnectedCallback(OnConnectedCallback l) {
    mOnConnectedCallback = l;
  }

  @Override
  public void setOnDisconnectedCallback(OnDisconnectedCallback l) {
    mOnDisconnectedCallback = l;
  }

  @Override
  public void setOnSizedCallback(OnSizedCallback l) {
    mOnSizedCallback = l;
  }

  @Override
  public void setOnShareSrcOpenedCallback(OnShareSrcOpenedCallback l) {
    mOnShareSrcOpenedCallback = l;
  }

  @Override
  public void setOnShareSrcClosedCallback(OnShareSrcClosedCallback l) {
    mOnShareSrcClosedCallback = l;
  }

  @Override
  public void setOnShareSrcUpdatedCallback(OnShareSrcUpdatedCallback l) {
    mOnShareSrcUpdatedCallback = l;
  }

  @Override
  public void setOnShareSrcUpdatedNotifyCallback(OnShareSrcUpdatedNotifyCallback l) {
    mOnShareSrcUpdatedNotifyCallback = l;
  }

  @Override
  public void setOnShareYUVOpenedCallback(OnShareYUVOpenedCallback l) {
    mOnShareYUVOpenedCallback = l;
  }

  @Override
  public void setOnShareYUVClosedCallback(OnShareYUVClosedCallback l) {
    mOnShareYUVClosedCallback = l;
  }

  @Override
  public void setOnShareYUVUpdatedCallback(OnShareYUVUpdatedCallback l) {
    mOnShareYUVUpdatedCallback = l;
  }

  @Override
  public void setOnShareYUVUpdatedNotifyCallback(OnShareYUVUpdatedNotifyCallback l) {
    mOnShareYUVUpdatedNotifyCallback = l;
  }

  @Override
  public void setOnCaptureMjpegCompletionCallback(OnCaptureMjpegCompletionCallback l) {
    mOnCaptureMjpegCompletionCallback = l;
  }

  @Override
  public void setOnCaptureVideoCompletionCallback(OnCaptureVideoCompletionCallback l) {
    mOnCaptureVideoCompletionCallback = l;
  }

  @Override
  public void setOnExceptionCallback(OnExceptionCallback l) {
    mOnExceptionCallback = l;
  }

  @Override
  public void setOnInitializedCallback(OnInitializedCallback l) {
    mOnInitializedCallback = l;
  }

  @Override
  public void setOnFirmwareVersionCallback(OnFirmwareVersionCallback l) {
    mOnFirmwareVersionCallback = l;
  }

  @Override
  public void setOnFirmwareEditionCallback(OnFirmwareEditionCallback l) {
    mOnFirmwareEditionCallback = l;
  }

  @Override
  public void setOnDvrSettingsCallback(OnDvrSettingsCallback l) {
    mOnDvrSettingsCallback = l;
  }

  @Override
  public void setOnDvrStatusCallback(OnDvrStatusCallback l) {
    mOnDvrStatusCallback = l;
  }

  @Override
  public void setOnDvrRecordingCallback(OnDvrRecordingCallback l) {
    mOnDvrRecordingCallback = l;
  }

  @Override
  public void setOnFormatTFPreparedCallback(OnFormatTFPreparedCallback l) {
    mOnFormatTFPreparedCallback = l;
  }

  @Override
  public void setOnFormatTFCompletionCallback(OnFormatTFCompletionCallback l) {
    mOnFormatTFCompletionCallback = l;
  }

  @Override
  public void setOnLoadPlaybackPreparedCallback(OnLoadPlaybackPreparedCallback l) {
    mOnLoadPlaybackPreparedCallback = l;
  }

  @Override
  public void setOnLoadPlaybackErrorCallback(OnLoadPlaybackErrorCallback l) {
    mOnLoadPlaybackErrorCallback = l;
  }

  @Override
  public void setOnLoadPlaybackCompletionCallback(OnLoadPlaybackCompletionCallback l) {
    mOnLoadPlaybackCompletionCallback = l;
  }

  @Override
  public void setOnLoadPlaybackExitCallback(OnLoadPlaybackExitCallback l) {
    mOnLoadPlaybackExitCallback = l;
  }

  @Override
  public void setOnPlaybackPlayingCallback(OnPlaybackPlayingCallback l) {
    mOnPlaybackPlayingCallback = l;
  }

  @Override
  public void setOnPlaybackStartedCallback(OnPlaybackStartedCallback l) {
    mOnPlaybackStartedCallback = l;
  }

  @Override
  public void setOnPlaybackPausedCallback(OnPlaybackPausedCallback l) {
    mOnPlaybackPausedCallback = l;
  }

  @Override
  public void setOnPlaybackStoppedCallback(OnPlaybackStoppedCallback l) {
    mOnPlaybackStoppedCallback = l;
  }

  @Override
  public void setOnDownloadFilePreparedCallback(OnDownloadFilePreparedCallback l) {
    mOnDownloadFilePreparedCallback = l;
  }

  @Override
  public void setOnDownloadFileErrorCallback(OnDownloadFileErrorCallback l) {
    mOnDownloadFileErrorCallback = l;
  }

  @Override
  public void setOnDownloadFileCompletionCallback(OnDownloadFileCompletionCallback l) {
    mOnDownloadFileCompletionCallback = l;
  }

  @Override
  public void setOnDownloadFileProgressCallback(OnDownloadFileProgressCallback l) {
    mOnDownloadFileProgressCallback = l;
  }

  @Override
  public void setOnDownloadThumbnailPreparedCallback(OnDownloadThumbnailPreparedCallback l) {
    mOnDownloadThumbnailPreparedCallback = l;
  }

  @Override
  public void setOnDownloadThumbnailErrorCallback(OnDownloadThumbnailErrorCallback l) {
    mOnDownloadThumbnailErrorCallback = l;
  }

  @Override
  public void setOnDownloadThumbnailCompletionCallback(OnDownloadThumbnailCompletionCallback l) {
    mOnDownloadThumbnailCompletionCallback = l;
  }

  @Override
  public void setOnReviewHistoryCallback(OnReviewHistoryCallback l) {
    mOnReviewHistoryCallback = l;
  }

  @Override
  public void setOnUpgradeErrorCallback(OnUpgradeErrorCallback l) {
    mOnUpgradeErrorCallback = l;
  }

  @Override
  public void setOnUpgradeReadyCallback(OnUpgradeReadyCallback l) {
    mOnUpgradeReadyCallback = l;
  }

  @Override
  public void setOnUpgradeUploadCallback(OnUpgradeUploadCallback l) {
    mOnUpgradeUploadCallback = l;
  }

  @Override
  public void setOnUpgradeExecuteCallback(OnUpgradeExecuteCallback l) {
    mOnUpgradeExecuteCallback = l;
  }

  /**
   * Static so the static nested MP4Encoder can call it; this millisecond clock sets the encoder's
   * time base and stamps audio reads.
   */
  private static native long nativeGetRunningTimeMillis();

  /**
   * The returned handle goes into mNativePtr; the DvrCallback and the initial JSON are handed over
   * at creation.
   */
  private native long nativeCreate(DvrCallback dc, String json);

  private native void nativeDestroy(long ptr);

  private native boolean nativeConnect(long ptr, String address);

  private native void nativeDisconnect(long ptr);

  private native boolean nativeIsConnected(long ptr);

  private native int nativeIdConnected(long ptr);

  private native boolean nativeAddSurface(long ptr, int key, Surface surface);

  private native boolean nativeRemoveSurface(long ptr, int key);

  private native boolean nativeCleanSurface(long ptr);

  private native int nativeCountSurface(long ptr);

  private native int nativeGetDvrState(long ptr);

  private native int nativeGetWidth(long ptr);

  private native int nativeGetHeight(long ptr);

  private native void nativeOpenShareSrc(long ptr, int w, int h);

  private native void nativeCloseShareSrc(long ptr);

  private native MemoryFile nativeGetSrcMemoryFile(long ptr);

  private native void nativeOpenShareYUV(long ptr, int w, int h);

  private native void nativeCloseShareYUV(long ptr);

  private native MemoryFile nativeGetYUVMemoryFile(long ptr);

  private native String nativeGetDvrFilename(long ptr);

  private native boolean nativeCaptureMjpeg(long ptr, String filename);

  private native boolean nativeCaptureVideo(long ptr, String filename, int milliseconds);

  private native void nativeCmdAny(long ptr, int cmd, int mid, byte[] data);

  private native String nativeGetFirmwareVersion(long ptr);

  private native String nativeGetFirmwareEdition(long ptr);

  private native void nativeSyncTime(long ptr, int year, int month, int date, int hour, int minute, int second);

  private native void nativeSyncGps(long ptr, double longitude, double latitude, float speed);

  /**
   * Its result is compared with Week values by the surface methods and by the playback list
   * parser.
   */
  private native int nativeGetDvrWeek(long ptr);

  private native void nativeReviewHistory(long ptr, int position, long[] timestamp, String range);

  private native void nativeUpgrade(long ptr, String filename);

  /**
   * Event set of the receiver given to nativeCreate. Only onEncodeStart returns a value, the
   * chosen encoder color format.
   */
  private interface DvrCallback {
    void onConnected();

    void onDisconnected();

    void onSized(int w, int h);

    void onShareSrcOpened(ParcelFileDescriptor pfd, int n, int fmt, int fps, int w, int h);

    void onShareSrcClosed();

    void onShareSrcUpdated();

    void onShareYUVOpened(ParcelFileDescriptor pfd, int n, int fmt, int fps, int w, int h);

    void onShareYUVClosed();

    void onShareYUVUpdated();

    void onCaptureMjpegCompletion(String filename);

    void onCaptureVideoCompletion(String filename);

    void onException();

    void onInitialized();

    void onFirmwareVersion(String firmwareVersion);

    void onFirmwareEdition(String firmwareEdition);

    void onDvrSettingsJson(String json);

    void onDvrStatusJson(String json);

    void onDvrRecording(int state, int time);

    void onFormatTFPrepared();

    void onFormatTFCompletion();

    void onLoadPlaybackPrepared(int index);

    void onLoadPlaybackError(int index);

    void onLoadPlaybackCompletionJson(int index, String json);

    void onLoadPlaybackExit(int index);

    void onPlaybackPlaying(int index, int time);

    void onPlaybackStarted();

    void onPlaybackPaused();

    void onPlaybackStopped();

    void onDownloadFilePrepared(String filename);

    void onDownloadFileError(String filename);

    void onDownloadFileCompletion(String filename);

    void onDownloadFileProgress(int position, int max);

    void onDownloadThumbnailPrepared(String filename);

    void onDownloadThumbnailError(String filename);

    void onDownloadThumbnailCompletion(String filename);

    void onReviewHistoryJson(int index, long time, String json);

    void onUpgradeError(int error, String json);

    void onUpgradeReady();

    void onUpgradeUpload(int position, int max);

    void onUpgradeExecute();

    int onEncodeStart(String filename, int path, int fps, int width, int height);

    void onEncodeStream(byte[] frame, int size, long time);

    void onEncodeStop();

    void onPcmStream(byte[] frame, int size, int rate);

    void onH264Stream(byte[] frame, int size, int w, int h, int fps);

    void onCmdAny(int cmd, int mid, byte[] data);
  }

  /**
   * Only the integer values take part in the shown comparisons: SUNDAY (0) and MONDAY (1) choose
   * list order, and MONDAY also turns on Java-side surface tracking.
   */
  private enum Week {
    UNKNOWN(-1),
    SUNDAY(0),
    MONDAY(1),
    TUESDAY(2),
    WEDNESDAY(3),
    THURSDAY(4),
    FRIDAY(5),
    SATURDAY(6),
    ;

    private int value;

    Week(int value) {
      this.value = value;
    }

    /**
     * Maps 0 to 6 onto the named constants; anything else, including -1, gives UNKNOWN.
     */
    private static Week getWeek(int value) {
      switch (value) {
        case 0: {
          return SUNDAY;
        }
        case 1: {
          return MONDAY;
        }
        case 2: {
          return TUESDAY;
        }
        case 3: {
          return WEDNESDAY;
        }
        case 4: {
          return THURSDAY;
        }
        case 5: {
          return FRIDAY;
        }
        case 6: {
          return SATURDAY;
        }
      }

      return UNKNOWN;
    }
  }

  /**
   * Encodes raw YUV frames to H.264 and writes them to an MP4 file through MediaMuxer. It is built
   * by onEncodeStart, fed by onEncodeStream and released by onEncodeStop or avRelease, all on the
   * thread making those calls. The muxer accepts samples only after it is started, which avRunning
   * tracks.
   */
  private static final class MP4Encoder {
    private static final boolean AV = false; // audio encoding disabled

    private static final int ENCODER_VIDEO_ONLY = 0;
    private static final int ENCODER_VIDEO_AUDIO = 1;

    private static final int FRAMES_PER_BUFFER = 25;

    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1024;

    /**
     * Stays ENCODER_VIDEO_ONLY in the shown code, so the muxer starts as soon as the video track
     * is added.
     */
    private int avEncoderMode = ENCODER_VIDEO_ONLY;
    /**
     * Counts tracks added to the muxer; 2 means both video and audio.
     */
    private int avIndex = 0;
    /**
     * True only between muxer start and release; samples drained outside that window are released
     * without being written.
     */
    private volatile boolean avRunning = false;

    private MediaMuxer mMediaMuxer;

    private int vIndex;
    private MediaCodec vEncoder;
    private MediaCodec.BufferInfo vBufferInfo;
    private int mColorFormat;
    /**
     * Native running time when the encoder was built; presentation times are measured from it.
     */
    private long mTimeMillis;

    private int aIndex;
    private MediaCodec aEncoder;
    private MediaCodec.BufferInfo aBufferInfo;
    private AudioRecord mAudioRecord;
    private volatile boolean mAudioRecordLoop;

    private MP4Encoder(String filename, int path, int fps, int width, int height) {
      // Taken before the codec is set up, so the first frame's timestamp equals the delay from
      // here to that frame.
      mTimeMillis = nativeGetRunningTimeMillis();
      create(filename, path, fps, width, height);
    }

    private void create(String filename, int path, int fps, int width, int height) {
      // MediaMuxer needs API 18. Below that, or when a muxer already exists, nothing is built and
      // onVideoFrame ignores frames. An IOException from codec or muxer creation is only logged,
      // leaving the encoder partly set up.
      if (Build.VERSION.SDK_INT >= 18 && null == mMediaMuxer) {
        try {
          initVideoEncoder(path, fps, width, height);
          initAudioEncoder();

          mMediaMuxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

          // up to API 19 the tracks are added right away, later on INFO_OUTPUT_FORMAT_CHANGED
          if (Build.VERSION.SDK_INT <= 19) {
            {
              MediaFormat format = vEncoder.getOutputFormat();
              // avIndex counts this track. The muxer start below must precede any writeSampleData,
              // and avRunning lets onVideoFrame know it happened.
              vIndex = mMediaMuxer.addTrack(format);
              avIndex += 1;
            }

            if (avEncoderMode == ENCODER_VIDEO_AUDIO) {
              MediaFormat format = aEncoder.getOutputFormat();
              aIndex = mMediaMuxer.addTrack(format);
              avIndex += 1;
            }

            mMediaMuxer.start();
            avRunning = true;

            Log.d("MyDvr", "av[" + avIndex + "]");
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Picks the first AVC encoder, chooses its color format and configures it with a key frame
     * every 5 seconds. The color format is fixed here and reported back through onEncodeStart.
     */
    private void initVideoEncoder(int path, int fps, int width, int height) throws IOException {
      if (Build.VERSION.SDK_INT >= 18 && null == vEncoder) {
        final String TYPE = "video/avc";
        final int I_FRAME_INTERVAL = 5;

        MediaCodecInfo codecInfo = selectCodec(TYPE);
        mColorFormat = getColorFormat(codecInfo);
        vEncoder = MediaCodec.createByCodecName(codecInfo.getName());

        MediaFormat format = MediaFormat.createVideoFormat(TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Bit rate is a fifth of the pixels per second: 1280 x 720 at 30 fps gives 921600 x 30 / 5
        // = 5529600 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 5);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        vEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        vEncoder.start();
        vBufferInfo = new MediaCodec.BufferInfo();
      }
    }

    private void initAudioEncoder() {

    }

    /**
     * Reads 1024-byte chunks from the recorder until mAudioRecordLoop is cleared, passing each
     * non-empty read to onAudioFrame with the native running time.
     */
    private void readAudio(AudioRecord mic) {
      byte[] bytes = new byte[1024];

      while (mAudioRecordLoop) {
        int size = mic.read(bytes, 0, bytes.length);

        if (size > 0) {
          long time = nativeGetRunningTimeMillis();

          onAudioFrame(bytes, size, time);
        }
      }
    }

    /**
     * Clears the running flags first so no further samples are written, then stops the recorder,
     * muxer and encoders in that order. Each step has its own try, so one failure still lets the
     * rest be released, and finally always nulls the reference.
     */
    private void release() {
      if (Build.VERSION.SDK_INT >= 18) {
        {
          avRunning = false;
          mAudioRecordLoop = false;
        }

        if (null != mAudioRecord) {
          try {
            mAudioRecord.stop();
            mAudioRecord.release();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            mAudioRecord = null;
          }
        }

        if (null != mMediaMuxer) {
          try {
            mMediaMuxer.stop();
            mMediaMuxer.release();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            mMediaMuxer = null;
          }
        }

        if (null != vEncoder) {
          try {
            vEncoder.stop();
            vEncoder.release();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            vEncoder = null;
          }
        }

        if (null != aEncoder) {
          try {
            aEncoder.stop();
            aEncoder.release();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            aEncoder = null;
          }
        }

        {
          vBufferInfo = null;
          aBufferInfo = null;
        }
      }
    }

    /**
     * Feeds one frame in, then drains every output buffer ready without waiting. Any exception is
     * logged and that frame is lost, while the encoder stays in place for the next one.
     */
    private void onVideoFrame(byte[] frame, int size, long time) {
      if (Build.VERSION.SDK_INT >= 18) {
        if (null != vEncoder && null != mMediaMuxer) {
          try {
            ByteBuffer[] inputBuffers = vEncoder.getInputBuffers();
            ByteBuffer[] outputBuffers = vEncoder.getOutputBuffers();

            {
              // Timeout -1 blocks until an input buffer frees up, so a stalled encoder also stalls
              // the native caller.
              int index = vEncoder.dequeueInputBuffer(-1);
              if (index >= 0) {
                ByteBuffer buffer = inputBuffers[index];
                buffer.clear();
                buffer.put(frame, 0, size);

                long presentationTimeUs = 0;
                // An encoder built at 10000 ms and a frame stamped 10040 ms give 40000 µs; a frame
                // stamped before creation is clamped to 0.
                presentationTimeUs = (time - mTimeMillis) * 1000;
                if (presentationTimeUs < 0) presentationTimeUs = 0;

                vEncoder.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
              }
            }

            {
              // The 0 timeout returns at once. INFO_TRY_AGAIN_LATER or any other negative code not
              // handled below ends the loop, as does a buffer carrying the end-of-stream flag.
              int index = vEncoder.dequeueOutputBuffer(vBufferInfo, 0);
              while (true) {
                if (index >= 0) {
                  ByteBuffer buffer = outputBuffers[index];

                  if (avRunning) {
                    mMediaMuxer.writeSampleData(vIndex, buffer, vBufferInfo);
                  }

                  vEncoder.releaseOutputBuffer(index, false);
                  if ((vBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                  outputBuffers = vEncoder.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                  // With avEncoderMode fixed at video-only, the first format change both adds the
                  // track and starts the muxer; samples drained before this point were released
                  // unwritten.
                  if (Build.VERSION.SDK_INT > 19) {
                    {
                      MediaFormat format = vEncoder.getOutputFormat();
                      vIndex = mMediaMuxer.addTrack(format);
                      avIndex += 1;
                    }

                    if (avEncoderMode == ENCODER_VIDEO_ONLY || avIndex == 2) {
                      mMediaMuxer.start();
                      avRunning = true;

                      Log.d("MyDvr", "v[" + avIndex + "]");
                    }
                  }
                } else {
                  break;
                }

                index = vEncoder.dequeueOutputBuffer(vBufferInfo, 0);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }

    private void onAudioFrame(byte[] frame, int size, long time) {
    }

    /**
     * Returns the first encoder in MediaCodecList order whose supported types include mimeType,
     * compared case-insensitively; null below API 18 or when none matches.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
      if (Build.VERSION.SDK_INT >= 18) {
        int n = MediaCodecList.getCodecCount();

        for (int i = 0; i < n; i++) {
          MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
          if (!codecInfo.isEncoder()) {
            continue;
          }

          String[] types = codecInfo.getSupportedTypes();
          for (int j = 0; j < types.length; j++) {
            if (types[j].equalsIgnoreCase(mimeType)) {
              return codecInfo;
            }
          }
        }
      }

      return null;
    }

    /**
     * When several formats fall in range, the codec's own list order decides. It returns 0 below
     * API 18 or when none fits.
     */
    private static int getColorFormat(MediaCodecInfo codecInfo) {
      if (Build.VERSION.SDK_INT >= 18) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");

        for (int i = 0; i < capabilities.colorFormats.length; i++) {
          int colorFormat = capabilities.colorFormats[i];

          // first format between YUV420Planar (19) and YUV420PackedSemiPlanar (39)
          if (colorFormat >= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
              && colorFormat <= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
            return colorFormat;
          }
        }
      }

      return 0;
    }
  }

  /**
   * Plays mono 16-bit PCM through a streaming AudioTrack on the music stream, with the minimum
   * buffer size for the rate.
   */
  private static final class PcmPlayer {
    private int mSampleRateInHz;
    private AudioTrack mAudioTrack;

    private PcmPlayer(int rate) {
      create(rate);
    }

    private void create(int rate) {
      // Skipped while a track exists, so release must run first to change the rate.
      if (null == mAudioTrack) {
        {
          mSampleRateInHz = rate;
        }

        final int streamType = AudioManager.STREAM_MUSIC;
        final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        final int mode = AudioTrack.MODE_STREAM;
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(mSampleRateInHz, channelConfig, audioFormat);

        mAudioTrack = new AudioTrack(streamType, mSampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
        // Started at once, so streaming writes play as they arrive.
        mAudioTrack.play();
      }
    }

    private void release() {
      if (null != mAudioTrack) {
        try {
          mAudioTrack.stop();
          mAudioTrack.release();
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          mAudioTrack = null;
        }
      }

      {
        // Reset to 0 so any nonzero rate in the next onFrame differs and forces create.
        mSampleRateInHz = 0;
      }
    }

    private void onFrame(byte[] frame, int size, int rate) {
      // Frames at 8000 Hz followed by one at 16000 Hz release the track and build a new one at
      // 16000 Hz. A rate of 0, a null frame or a size of 0 or less is ignored.
      if (0 != rate && null != frame && size > 0) {
        // recreate the track when the sample rate changes
        if (mSampleRateInHz != rate) {
          release();
          create(rate);
        }

        if (null != mAudioTrack) {
          mAudioTrack.write(frame, 0, size);
        }
      }
    }
  }

  /**
   * Decodes an H.264 stream straight onto one Surface. mKey records which tracked surface it
   * renders to, so removeSurfaceByKey can tell whether to release it.
   */
  private static final class H264Player {
    private int mCount;
    private MediaCodec mMediaCodec;

    private int mKey;

    private H264Player(int width, int height, int fps, int key, Surface surface) {
      create(width, height, fps, key, surface);
    }

    private void create(int width, int height, int fps, int key, Surface surface) {
      // MediaCodec needs API 16. Any setup failure is logged and leaves mMediaCodec null, after
      // which onFrame does nothing. mKey is set before the try, so it names the surface even when
      // setup failed.
      if (Build.VERSION.SDK_INT >= 16 && null == mMediaCodec) {
        mKey = key;

        try {
          final String TYPE = "video/avc";

          MediaFormat format = MediaFormat.createVideoFormat(TYPE, width, height);
          format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
          format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

          // fixed codec config (SPS / PPS)
          final byte[] SPS = {0, 0, 1, 103, 77, 0, 41, -115, -115, 64, 60, 1, 19, -14, -62, 0, 0, 14, 16, 0, 2, -65, 32, 8, 0, 0, 0, 0, 0, 0, 0, 0};
          final byte[] PPS = {0, 0, 1, 104, -18, 56, -128, 0, 0, 0, 0, 0, 0, 0, 0, 0};

          // Passed as csd-0 and csd-1 so the decoder is configured before the first frame is
          // queued, without waiting for in-stream parameter sets.
          format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
          format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));

          mMediaCodec = MediaCodec.createDecoderByType(TYPE);
          // The surface given to configure receives each decoded frame when releaseOutputBuffer is
          // called with render true.
          mMediaCodec.configure(format, surface, null, 0);
          mMediaCodec.start();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    private void release() {
      if (Build.VERSION.SDK_INT >= 16) {
        if (null != mMediaCodec) {
          try {
            mMediaCodec.stop();
            mMediaCodec.release();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            mMediaCodec = null;
          }
        }

        {
          mKey = 0;
        }
      }
    }

    private void onFrame(byte[] frame, int size) {
      if (Build.VERSION.SDK_INT >= 16) {
        if (null != mMediaCodec) {
          ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();

          {
            // The 0 timeout drops the frame when no input buffer is free, instead of blocking the
            // caller.
            int index = mMediaCodec.dequeueInputBuffer(0);
            if (index >= 0) {
              ByteBuffer buffer = inputBuffers[index];
              buffer.clear();
              buffer.put(frame, 0, size);

              // timestamps at 25 fps
              long presentationTimeUs = mCount++ * 1000L * 1000 / 25;
              // The fourth frame (mCount 3) is stamped 3 x 1000000 / 25 = 120000 µs, whatever the
              // stream's own fps.
              mMediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
            }
          }

          MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

          {
            // Every decoded buffer ready now is rendered; the loop ends at the first negative
            // code, including format and buffer change notices.
            int index = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            while (index >= 0) {
              mMediaCodec.releaseOutputBuffer(index, true);
              index = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
          }
        }
      }
    }
  }
}

/*
 * Client-side singleton that drives a frame-extraction service in another process. It finds the
 * service binder by querying a content provider and sends commands (prepare, start, next frame,
 * stop) as Bundles built by ExtractorParams, each tagged with this process's pid. The service
 * answers asynchronously through the Callback binder registered in registerCallback, and
 * handleUpdate turns those answers into onPrepare and onFrameCallback calls. A successful prepare
 * answer carries a shared file descriptor that is kept in mMemoryFileInfo. Frame bytes are read
 * from it either inside handleUpdate (callback type other than 1) or later by the caller through
 * readBytes (type 1). init must run before getInstance returns an object.
 */
package cn.valrivik.nxos.nxextractdelegatorsdk.ipc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.valrivik.nxos.nxextractdelegatorsdk.ICallback;
import cn.valrivik.nxos.nxextractdelegatorsdk.IExtractDelegator;
import cn.valrivik.nxos.nxextractdelegatorsdk.been.MemoryFileInfo;
import cn.valrivik.nxos.nxextractdelegatorsdk.params.ExtractorCallbackInfo;
import cn.valrivik.nxos.nxextractdelegatorsdk.params.ExtractorParams;
import cn.valrivik.nxos.nxextractdelegatorsdk.params.IExtractorConstant;
import cn.valrivik.nxos.nxextractdelegatorsdk.utils.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;

public class ExtractDelegatorKit implements IExtractorConstant {

    private static  final  String TAG = ExtractDelegatorKit.class.getSimpleName();
    /**
     * volatile is what makes the double-checked locking in init publish a fully built instance to
     * other threads.
     */
    private static volatile ExtractDelegatorKit  INSTANCE = null;

    private IExtractDelegator mRemote;
    private IBinder mRemoteBinder;
    private Context mContext;
    /**
     * Set once in the constructor and sent with every command and registration so the service can
     * tell clients apart.
     */
    private static int mPid;
    /**
     * One binder object per instance, so register and unregister hand the service the same
     * callback identity.
     */
    private ICallback mServiceCallback = new Callback();
    private onExtractorCallback mClientCallback;
    /**
     * Set by prepareExtract; the value 1 means frames are left for readBytes, and any other value
     * means handleUpdate reads each frame itself.
     */
    private int mBufferCallbackType;
    /**
     * Replaced on each successful prepare status, and released and cleared by closeFd.
     */
    private MemoryFileInfo mMemoryFileInfo;


    /**
     * Key under which the provider's cursor extras carry the service binder.
     */
    public static final String ISERVICE_NAME = "IExtractorService";

    public static  final String PROVIDER_SERVICE = "content://cn.valrivik.nxos.extractdelegator.provider";

    public interface  onExtractorCallback{
        void onPrepare(int errorCode);

        void onFrameCallback(ExtractorCallbackInfo callbackParams);
    }

    private class Callback extends ICallback.Stub{

        @Override
        public void update(Bundle params) throws RemoteException {
            if(params == null) return;
            LogUtil.d(TAG, "update -- params : " + params);

            handleUpdate(params);
        }
    }


    /**
     * If context is null, mContext stays null, so every getRemote call logs an error and returns
     * null. The first connection attempt happens here, eagerly.
     */
    private ExtractDelegatorKit(Context context){
        if(context != null){
            mContext = context.getApplicationContext();
        }
        getRemote();

        mPid = android.os.Process.myPid();
    }

    /**
     * Returns null until init has been called.
     */
    public static ExtractDelegatorKit getInstance(){
        return INSTANCE;
    }

    /**
     * Double-checked locking; a later init call, even with another context, is ignored apart from
     * a log line.
     */
    public static void init(Context context){
        if(INSTANCE == null){
            synchronized (ExtractDelegatorKit.class){
                if(INSTANCE == null){
                    INSTANCE = new ExtractDelegatorKit(context);
                }
            }
        }else{
            LogUtil.d(TAG,"ExtractDelegatorKit has been Initialized !!!");
        }
    }

    /**
     * 注册状态回调和帧数据回调
     */
    public boolean registerCallback(onExtractorCallback clientCallback){
        // The client callback is stored as soon as the service is found, even if the following
        // register call then throws and false is returned.
        boolean result = false;
        IExtractDelegator remote = getRemote();
        if(remote != null){
            mClientCallback = clientCallback;
            try {
                remote.register(mServiceCallback, mPid);
                result = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }else {
            LogUtil.e(TAG, "registerCallback error Remote is null ,please NxCarServiceKit init ------");
        }

        return result;
    }
    public void unRegisterCallback(){
        IExtractDelegator remote = getRemote();
        if(remote != null){
            try {
                remote.unregister(mServiceCallback, mPid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }else {
            LogUtil.e(TAG, "unregisterCallback error Remote is null !");
        }

        // Cleared even when the service could not be reached, so no further client callbacks are
        // delivered.
        mClientCallback = null;
    }

    /**
     * 获取抽帧服务Remote端
     * Get extract service Remote
     * @return IExtractDelegator
     */
    private final synchronized IExtractDelegator getRemote()
    {
        LogUtil.d(TAG,"getRemote mRemote="+mRemote);
        // The cached proxy is reused while its binder is alive; after the service process dies,
        // the provider is queried again for a fresh binder.
        if (mRemoteBinder != null && mRemoteBinder.isBinderAlive())
        {
            return mRemote;
        }
        if(mContext != null) {
            Uri uri = Uri.parse(PROVIDER_SERVICE);
            Cursor mCursor = mContext.getContentResolver().query(uri, null, null, null, null);
            // A null cursor leaves the cached fields as they were and falls through to return
            // null.
            if (null != mCursor) {
                mRemoteBinder = mCursor.getExtras().getBinder(ISERVICE_NAME);
                mRemote = IExtractDelegator.Stub.asInterface(mRemoteBinder);
                mCursor.close();
                LogUtil.d(TAG,"getRemote mRemoteBinder="+mRemoteBinder+",mRemote="+mRemote);
                return mRemote;
            }
        }else {
            LogUtil.e(TAG,"mContext == null,please use ExtractDelegatorKit.init(Context)");
        }

        return null;
    }


    /**
     * 准备抽帧
     * @param cameraId 表示camera的id
     * @param callbackType 0:返回buffer，1：返回长度和偏移量
     */
    public void prepareExtract(int cameraId,int callbackType){
        LogUtil.d(TAG, " , cameraId : " + cameraId  +
                " , dataType : " + callbackType);
        // Zeros for start and end select real-time video, and the extraction interval is 0.
        prepareExtract(0,0,0,cameraId, callbackType);
    }

    public void prepareExtract(long extractFrequency,int cameraId,int callbackType){
        LogUtil.d(TAG, "extractInterval : " + extractFrequency +
                " , cameraId : " + cameraId +
                " , dataType : " + callbackType);

        prepareExtract(0,0,extractFrequency, cameraId, callbackType);
    }

    public void prepareExtract(long startMilliSecond,long endMilliSecond,long extractFrequency,int cameraId){
        LogUtil.d(TAG, "prepareExtract startMilliSecs : " + startMilliSecond +
                " , endMilliSecs : " + endMilliSecond+
                ", extractInterval : " + extractFrequency +
                " , RecordVideoType : " + cameraId);

        // Callback type 0 makes handleUpdate read each frame's bytes itself.
        prepareExtract(startMilliSecond,endMilliSecond,extractFrequency, cameraId, 0);
    }

    /**
     *准备抽帧相关数据
     * @param startMilliSecond 抽帧视频起始时间 格式为毫秒数，实时视频的起始时间传入 0
     * @param endMilliSecond 抽帧视频结束时间 格式为毫秒数,实时视频的结束时间传入 0
     * @param extractFrequency 抽帧时间间隔 单位毫秒
     * @param cameraId camera的id
     * @param callbackType 0:返回buffer，1：返回长度和偏移量
     */
    public void prepareExtract(long startMilliSecond,long endMilliSecond,long extractFrequency,int cameraId,int callbackType){
        LogUtil.d(TAG, "prepareExtract startMilliSecs : " + startMilliSecond +
                " , endMilliSecs : " + endMilliSecond +
                ", extractInterval : " + extractFrequency +
                " , RecordVideoType : " + cameraId);

        IExtractDelegator remote = getRemote();

        // Stored before the service check, so readBytes and handleUpdate use the new type even
        // when the command could not be sent.
        mBufferCallbackType = callbackType;

        if (remote != null) {
            try {
                ExtractorParams extractorParams = new ExtractorParams(ExtractorParams.METHOD_PREPARE_EXTRACT);
                extractorParams.setCameraNode(cameraId);
                extractorParams.setBufferType(callbackType);
                extractorParams.setStartTimestamp(startMilliSecond);
                extractorParams.setEndTimestamp(endMilliSecond);

                extractorParams.setExtractFrequency(extractFrequency);

                // The outcome arrives later on a binder thread as a METHOD_STATUS_CALLBACK update.
                remote.cmd(extractorParams.getBundle(), mPid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            // Without a service, the failure is reported synchronously through onPrepare instead.
            if(mClientCallback != null){
                mClientCallback.onPrepare(StatusCode.STATUS_START_EXTRACT_FRAMES_FAILED_FOR_SERVICE_NOT_FOUND);
            }
        }
    }

    /**
     * 开始抽帧(设置帧的获取模式)
     */
    public void startExtract(){
        LogUtil.d(TAG, "startExtract --");
        startExtract(FRAME_CALLBACK_MODE_SINGLE);
    }

    /**
     *
     * @param mode 0 或 1，其他值按 0 处理
     */
    public void startExtract(int mode){
        LogUtil.d(TAG, "startExtract mode : " + mode);

        // Any other value, for example 5, falls back to single mode.
        if(mode != FRAME_CALLBACK_MODE_CONTINUATION && mode != FRAME_CALLBACK_MODE_SINGLE){
            mode = FRAME_CALLBACK_MODE_SINGLE;
        }

        IExtractDelegator remote = getRemote();
        if(remote != null) {
            try {
                ExtractorParams extractorParams = new ExtractorParams(ExtractorParams.METHOD_START_EXTRACT);
                extractorParams.setFrameCallbackMode(mode);
                remote.cmd(extractorParams.getBundle(), mPid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        // A missing service is reported through onFrameCallback with an error status and no frame
        // data.
        if(mClientCallback != null){
            ExtractorCallbackInfo callbackParams = new ExtractorCallbackInfo(ExtractorCallbackInfo.METHOD_FRAME_CALLBACK);
            callbackParams.setStatus(StatusCode.STATUS_START_EXTRACT_FRAMES_FAILED_FOR_SERVICE_NOT_FOUND);
            mClientCallback.onFrameCallback(callbackParams);
        }
    }

    /**
     * 手动获取下一帧 (使用方法之前需要设置帧的获取模式为手动)
     */
    public void getNextFrame(){
        LogUtil.d(TAG, "getNextFrame");
        ExtractorParams extractorParams = new ExtractorParams(ExtractorParams.METHOD_NEXT_FRAME);
        IExtractDelegator remote = getRemote();

        if(remote != null) {
            try {
                remote.cmd(extractorParams.getBundle(), mPid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        if(mClientCallback != null){
            ExtractorCallbackInfo callbackParams = new ExtractorCallbackInfo(ExtractorCallbackInfo.METHOD_FRAME_CALLBACK);
            callbackParams.setStatus(StatusCode.STATUS_START_EXTRACT_FRAMES_FAILED_FOR_SERVICE_NOT_FOUND);
            mClientCallback.onFrameCallback(callbackParams);
        }
    }

    /**
     * 停止抽帧，同时关闭fd
     */
    public void stopExtract(){
        LogUtil.d(TAG, "stopExtract");

        ExtractorParams extractorParams = new ExtractorParams(ExtractorParams.METHOD_STOP_EXTRACT);
        IExtractDelegator remote = getRemote();

        if(remote != null) {
            try {
                remote.cmd(extractorParams.getBundle(), mPid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Runs even when the service is unreachable or the command throws, so the local descriptor
        // is released in every case.
        closeFd();
    }

    /**
     * 根据偏移量L和长度读取内容
     */
    public byte[] readBytes(int readLength,int readOffset){
        LogUtil.d(TAG,"readBytes readLength : " + readLength + " , readOffset : " + readOffset + " , buffer callback type : " + mBufferCallbackType);

        byte[] buffer = null;

        // Only callback type 1 leaves frame data in the shared file for the caller; with any other
        // type this method returns null.
        if (mBufferCallbackType != 1) {
            return buffer;
        }

        // Local copy, so a concurrent closeFd that clears the field cannot null it between the
        // check and its use.
        MemoryFileInfo fileInfo = mMemoryFileInfo;
        if (fileInfo == null) {
            return null;
        }

        // The stream is rewound to 0, then readOffset bytes are skipped; for example, readLength
        // 100 with readOffset 40 asks for the bytes at positions 40 to 139.
        FileInputStream inputStream = fileInfo.getInputStream();
        int number = -1;
        if(inputStream != null) {
            buffer = new byte[readLength];
            try {
                if(readOffset > 0) {
                    inputStream.skip(readOffset);
                }
                number = inputStream.read(buffer, 0, readLength);
            } catch (IOException e) {
                LogUtil.e(TAG, "inputStream read error : " + e.getMessage());
            }
        }

        // Returns the full readLength array whenever at least one byte was read; zero bytes, end
        // of file or an IO error give null.
        if(number > 0){
            return buffer;
        }

        return null;
    }



    /**
     * Called from Callback.update on the binder thread that delivered the transaction, so the
     * client callbacks below run on that thread.
     */
    private void handleUpdate(Bundle params) {
        if(params == null) return;

        ExtractorCallbackInfo callbackParams = new ExtractorCallbackInfo(params);
        String callbackId = callbackParams.getMethod();
        // Snapshot of the client callback, so a concurrent unRegisterCallback cannot set it to
        // null between the null check and the call.
        onExtractorCallback clientCallback = mClientCallback;

        if(!TextUtils.isEmpty(callbackId)){
            LogUtil.d(TAG, "handleUpdate callbackId : " + callbackId);
            switch (callbackId){
                case ExtractorCallbackInfo.METHOD_STATUS_CALLBACK:{
                    int startErrorCode = callbackParams.getStatus();
                    int bufferSize = callbackParams.getBufferSize();
                    ParcelFileDescriptor parcelFileDescriptor = callbackParams.getFileDescriptor();
                    LogUtil.d(TAG, "METHOD_STATUS_CALLBACK -- startErrorCode : " + startErrorCode + " , bufferSize : " +
                            bufferSize + " , parcelFileDescriptor : " + parcelFileDescriptor);

                    //只有抽帧准备成功才会返回fd
                    if(startErrorCode == StatusCode.STATUS_START_EXTRACT_FRAMES_SUCCEED){
                        // The previous descriptor is closed before a new one is stored, under the
                        // same lock as closeFd. If the new descriptor is null or bufferSize is 0
                        // or less, mMemoryFileInfo stays null and later frames arrive without
                        // data.
                        synchronized (this) {
                            closeFd();
                            if(parcelFileDescriptor != null && bufferSize > 0){
                                mMemoryFileInfo = new MemoryFileInfo(parcelFileDescriptor,bufferSize);
                            }
                        }
                    }

                    // onPrepare receives the status code whether preparation succeeded or failed.
                    if(clientCallback != null){
                        clientCallback.onPrepare(startErrorCode);
                    }
                }
                    break;
                case ExtractorCallbackInfo.METHOD_FRAME_CALLBACK:{
                    long timestamp = callbackParams.getTimestamp();
                    int yuvType = callbackParams.getYUVType();
                    int bufferSize = callbackParams.getBufferSize();
                    int readOffset = callbackParams.getBufferReadOffset();
                    // A negative offset from the service is clamped to 0, meaning the frame is
                    // read from the start of the file.
                    if(readOffset < 0) readOffset = 0;
                    int type = mBufferCallbackType;
                    LogUtil.d(TAG, "METHOD_FRAME_CALLBACK -- timestamp : " + timestamp + " , buffer length : " +
                            bufferSize + ", readOffset : " + readOffset + ", yuv type : " + yuvType);

                    MemoryFileInfo fileInfo = mMemoryFileInfo;
                    if(fileInfo != null){
                        // With type 1 or a non-positive timestamp or size, the callback info is
                        // passed on without a buffer, and the caller can use readBytes with the
                        // reported offset and size.
                        if(type != 1 && timestamp > 0 && bufferSize > 0){
                            FileInputStream inputStream = fileInfo.getInputStream();
                            LogUtil.d(TAG, "METHOD_FRAME_CALLBACK -- inputStream : " + inputStream);
                            if(inputStream != null){
                                // For example, bufferSize 4096 with readOffset 8192 rewinds the
                                // stream, skips 8192 bytes and reads up to 4096 into a new array.
                                byte[] buffer = new byte[bufferSize];
                                int number = -1;
                                try {
                                    if(readOffset > 0) inputStream.skip(readOffset);
                                    number = inputStream.read(buffer, 0, bufferSize);
                                } catch (IOException e) {
                                    LogUtil.e(TAG, "input stream read error : " + e.getMessage());
                                }
                                LogUtil.d(TAG, "inputStream.read -- " + number);
                                // The buffer is attached only if the read returned data; otherwise
                                // the client still gets the timestamp and size fields.
                                if(number > 0){
                                    callbackParams.setBuffer(buffer);
                                }
                            }
                        }
                    }else{
                        LogUtil.e(TAG, "fileDescriptor not found !");
                    }

                    // The frame callback is delivered even when no descriptor exists or no bytes
                    // were read.
                    if(clientCallback != null){
                        clientCallback.onFrameCallback(callbackParams);
                    }
                }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Calling it again is harmless, because the field is set to null after the first close.
     */
    private synchronized void closeFd(){
        if(mMemoryFileInfo != null){
            mMemoryFileInfo.close();
            mMemoryFileInfo = null;
        }
    }
}

/*
 * Receives YUV camera frames through ExtractDelegatorKit and passes them to the transport manager,
 * and stores the device ID of the first good frame in shared preferences. start registers the
 * callback and asks for prepare. A successful onPrepare starts extraction and makes this receiver
 * the one used for restart and stop requests. Each good frame is offered to the transport manager
 * and then the next frame is requested. The static yuvLastStatus (Default, Prepared, Started,
 * Stopped) is read and written under the instance lock and guards every prepare and stop call. A
 * static counter caps retries after failed prepares and unknown errors at ten.
 */
package com.autonavi.socol.yuvshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import cn.valrivik.nxos.nxextractdelegatorsdk.ipc.ExtractDelegatorKit;
import cn.valrivik.nxos.nxextractdelegatorsdk.params.ExtractorCallbackInfo;
import cn.valrivik.nxos.nxextractdelegatorsdk.params.IExtractorConstant.StatusCode;

import com.autonavi.socol.log.AbstractLogger;

/**
 * 云智车机 YUV 数据接收
 */
public class YunzhiCarReceiver extends BaseYuvReceiver {
    private static final int Perform_PrepareExtractMethord_Max_Count = 10; // 执行prepareExtract最大次数
    /**
     * Static, so it is shared by every instance of this class. start, each delayed retry and each
     * unknown-error restart add one to it, and a successful onPrepare resets it to 0.
     */
    private static int Perform_PrepareExtractMethord_Count = 0; // 下一次执行prepareExtract的次数
    /**
     * Counts frames whose status is neither success nor a retryable unknown error, so their log
     * lines can be thrown away.
     */
    private int yuvReceiverOtherReasonFailedCounter = 0;

    private static final String SP = "LocalConfig";
    private static final String CAMERA_TYPE = "CAMERA_TYPE";

    /**
     * super.start runs first, then the kit is initialised before getInstance is used. If
     * registration fails, no prepare is sent and the state does not change.
     */
    @Override
    public void start(Context context, AbstractLogger log,
                      IYuvCallback callback, IARDataTransmission mARData) {
        super.start(context, log, callback, mARData);
        ExtractDelegatorKit.init(context);
        boolean flag = ExtractDelegatorKit.getInstance().registerCallback(mCallbck);
        if (flag) {
            prepareExtract();
            Perform_PrepareExtractMethord_Count++;
        } else {
            log.i("yuv数据接口注册失败");
        }
    }

    /**
     * commit writes to storage right away and returns whether it worked. A failure is only logged.
     */
    private void setCameraType(Context context, String cameraName) {
        SharedPreferences sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CAMERA_TYPE, cameraName);
        if (editor.commit()) {
            log.i("CAMERA_TYPEcommit ok " + cameraName);
        } else {
            log.i("CAMERA_TYPEcommit fail " + cameraName);
        }
    }

    /**
     * Reached through YuvTransportManager.startYuvFrame once onPrepare has registered this
     * receiver. The guard in prepareExtract makes it do nothing while Prepared or Started.
     */
    @Override
    public void reStartYuvFrame() {
        prepareExtract();
    }

    @Override
    public void stopYuvFrame() {
        stopExtract();
    }

    ExtractDelegatorKit.onExtractorCallback mCallbck = new ExtractDelegatorKit.onExtractorCallback() {

        // Belongs to this callback object, so the device ID is saved only once for as long as the
        // object lives.
        private boolean hasCameraType = false;

        @Override
        public void onPrepare(int stateCode) {
            if (stateCode == StatusCode.STATUS_START_EXTRACT_FRAMES_SUCCEED) {
                //注册为当前yuv服务连接并开始抽帧
                yuvTransportManager.setYuvServerConnection(YunzhiCarReceiver.this);
                yuvTransportManager.supportYuvInterface(true);

                ExtractDelegatorKit.getInstance().startExtract();
                // Uses the same lock as the synchronized prepareExtract and stopExtract, so this
                // state change cannot happen in the middle of one of them.
                synchronized (YunzhiCarReceiver.this) {
                    yuvLastStatus = yuvStartedStatus;
                }
                // Resets the retry budget, so a later failure gets the full ten attempts again.
                Perform_PrepareExtractMethord_Count = 0;
            } else {
                //延时重试prepareExtract
                if (Perform_PrepareExtractMethord_Count < Perform_PrepareExtractMethord_Max_Count) {
                    log.i("yuv数据prepare失败，status = " + stateCode + " 将在5秒后重试");
                    // The retry runs on the main thread PrepareExtract_Delay_Time (5000 ms) later,
                    // not on the thread that made the callback.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (YunzhiCarReceiver.this) {
                                // prepareExtract already set Prepared and would refuse a second
                                // call, so the state goes back to Default first. Example: count 3
                                // fails, five seconds later it prepares again and the count
                                // becomes 4. Once the count reaches 10, a failure goes to the
                                // branch below.
                                yuvLastStatus = yuvDefaultStatus;
                            }
                            prepareExtract();
                            Perform_PrepareExtractMethord_Count++;
                        }
                    }, PrepareExtract_Delay_Time);
                } else {
                    log.i("yuv数据prepare失败次数过多，status = " + stateCode);
                    // Back to Default, so a later restart may prepare again.
                    synchronized (YunzhiCarReceiver.this) {
                        yuvLastStatus = yuvDefaultStatus;
                    }
                }
            }
        }

        @Override
        public void onFrameCallback(ExtractorCallbackInfo extractorCallbackInfo) {
            int stateCode = extractorCallbackInfo.getStatus();

            if (stateCode == StatusCode.STATUS_START_EXTRACT_FRAMES_SUCCEED) {
                long timeStamp = extractorCallbackInfo.getTimestamp();
                if (!hasCameraType) {
                    // The value saved is the callback's device ID, stored under CAMERA_TYPE in the
                    // LocalConfig preferences.
                    setCameraType(mContext, extractorCallbackInfo.getDeviceId());
                    hasCameraType = true;
                }
                // Returns false when the transport manager has no callback, so the frame is
                // skipped.
                if (yuvTransportManager.needCacheFrame(timeStamp)) {
                    int bufferSize = extractorCallbackInfo.getBufferSize();
                    int YUVType = extractorCallbackInfo.getYUVType();
                    int width = extractorCallbackInfo.getWidth();
                    int height = extractorCallbackInfo.getHeight();
                    String EncodeMediaFormat = extractorCallbackInfo.getEncodeMediaFormat();

                    byte[] dataBytes = extractorCallbackInfo.getBufferData();
                    if (dataBytes != null) {
                        // Always delivered as format 7, 1280x720, flag 1, whatever the
                        // callback reports. A null buffer is logged and dropped.
                        yuvTransportManager.deliverYuvFrameBytes(dataBytes, bufferSize, 7, 1280, 720, 1, timeStamp);
                    } else {
                        log.i("厂商yuv接口返回异常");
                    }
                }

                // Called after every success-status callback, whether the frame was delivered,
                // skipped by needCacheFrame or had a null buffer.
                ExtractDelegatorKit.getInstance().getNextFrame();
            } else if (stateCode == StatusCode.ERROR_EXTRACT_FOR_UNKNOWN_EXCEPTION
                    && Perform_PrepareExtractMethord_Count < Perform_PrepareExtractMethord_Max_Count) {
                // stopExtract acts only from Started and moves to Stopped, which lets
                // prepareExtract go ahead. If the state is Prepared, both calls log and return,
                // yet the count still goes up.
                stopExtract();
                prepareExtract();
                Perform_PrepareExtractMethord_Count++;
                log.i("重新执行prepareExtract");
            } else {
                // Logs the 1st, 21st, 41st and so on. When the counter reaches 10001 it goes back
                // to 0, so the next one is logged again.
                if (yuvReceiverOtherReasonFailedCounter % 20 == 0) {
                    log.i("yuv异常 status = " + stateCode);
                }
                yuvReceiverOtherReasonFailedCounter++;

                if (yuvReceiverOtherReasonFailedCounter > 10000) {
                    log.i("yuvReceiverFailedCounter超过1万 重置为0");
                    yuvReceiverOtherReasonFailedCounter = 0;
                }
            }
        }

    };

    static private final int yuvDefaultStatus = 0;
    static private final int yuvPreparedStatus = 1;
    static private final int yuvStartedStatus = 2;
    static private final int yuvStopedStatus = 3;
    /**
     * Static and volatile: shared by all instances of this class and seen at once by every thread,
     * including the main-looper retry.
     */
    volatile static private int yuvLastStatus = yuvDefaultStatus;

    static final private int PrepareExtract_Delay_Time = 5000;

    /**
     * Asks the kit to prepare only from Default or Stopped. The state is set to Prepared right
     * away, before onPrepare reports the result.
     */
    private synchronized void prepareExtract() {
        if (yuvLastStatus == yuvPreparedStatus) {
            log.i("厂商接口不允许重复调用prepareExtract");
            return;
        } else if (yuvLastStatus == yuvStartedStatus) {
            log.i("厂商接口不允许重复调用prepareExtract");
            return;
        }
        ExtractDelegatorKit.getInstance().prepareExtract(100, 0, 2);
        yuvLastStatus = yuvPreparedStatus;
    }

    /**
     * Only Started leads to a real stop. Every other state logs and returns, so a stop is never
     * sent twice and never sent before extraction has started.
     */
    private synchronized void stopExtract() {
        if (yuvLastStatus == yuvDefaultStatus) {
            log.i("prepareExtract还未调用过");
            return;
        } else if (yuvLastStatus == yuvPreparedStatus) {
            log.i("还未执行startExtract");
            return;
        } else if (yuvLastStatus == yuvStopedStatus) {
            log.i("厂商接口不允许重复调用stopExtract");
            return;
        } else if (yuvLastStatus == yuvStartedStatus) {
            ExtractDelegatorKit.getInstance().stopExtract();
            yuvLastStatus = yuvStopedStatus;
        }
    }
}

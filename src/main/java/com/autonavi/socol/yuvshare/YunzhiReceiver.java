/*
 * Receives YUV frames through ExtractDelegatorKit in the same way as YunzhiCarReceiver, but reads
 * each frame's bytes from the kit by offset. It also passes on the format, width and height that
 * the callback reports. start registers the callback and asks for prepare. onPrepare starts
 * extraction or retries after a delay. onFrameCallback delivers frames, restarts after unknown
 * errors or logs other statuses at a reduced rate. The static yuvLastStatus, guarded by the
 * instance lock, keeps prepare and stop calls in a valid order. These statics are separate from
 * YunzhiCarReceiver's.
 */
package com.autonavi.socol.yuvshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.valrivik.nxos.nxextractdelegatorsdk.ipc.ExtractDelegatorKit;
import cn.valrivik.nxos.nxextractdelegatorsdk.params.ExtractorCallbackInfo;
import cn.valrivik.nxos.nxextractdelegatorsdk.params.IExtractorConstant.StatusCode;

import com.autonavi.socol.log.AbstractLogger;

/**
 * 云智 YUV 数据接收
 */
public class YunzhiReceiver extends BaseYuvReceiver {
    private static final int Perform_PrepareExtractMethord_Max_Count = 10; // 执行prepareExtract最大次数
    /**
     * Shared by every instance of this class. It goes up with each start, delayed retry and
     * unknown-error restart, and goes back to 0 when a prepare succeeds.
     */
    private static int Perform_PrepareExtractMethord_Count = 0; // 下一次执行prepareExtract的次数
    private int yuvReceiverOtherReasonFailedCounter = 0;

    @Override
    public void start(Context context, AbstractLogger log,
                      IYuvCallback callback, IARDataTransmission mARData) {
        super.start(context, log, callback, mARData);

        ExtractDelegatorKit.init(context);

        // If registration fails, no prepare is sent and the state stays Default.
        boolean flag = ExtractDelegatorKit.getInstance().registerCallback(mCallbck);
        if (flag) {
            prepareExtract();
            Perform_PrepareExtractMethord_Count++;
        } else {
            log.i("yuv数据接口注册失败");
        }
    }

    @Override
    public void reStartYuvFrame() {
        // Reached through YuvTransportManager.startYuvFrame after onPrepare has registered this
        // receiver. It does nothing while Prepared or Started.
        prepareExtract();
    }

    @Override
    public void stopYuvFrame() {
        stopExtract();
    }

    ExtractDelegatorKit.onExtractorCallback mCallbck = new ExtractDelegatorKit.onExtractorCallback() {
        @Override
        public void onPrepare(int stateCode) {
            if (stateCode == StatusCode.STATUS_START_EXTRACT_FRAMES_SUCCEED) {
                //注册为当前yuv服务连接并开始抽帧
                yuvTransportManager.setYuvServerConnection(YunzhiReceiver.this);
                yuvTransportManager.supportYuvInterface(true);

                ExtractDelegatorKit.getInstance().startExtract();
                // Holds the same lock as prepareExtract and stopExtract, so they do not interleave
                // with this state change.
                synchronized (YunzhiReceiver.this) {
                    yuvLastStatus = yuvStartedStatus;
                }
                Perform_PrepareExtractMethord_Count = 0;
            } else {
                //延时重试prepareExtract
                if (Perform_PrepareExtractMethord_Count < Perform_PrepareExtractMethord_Max_Count) {
                    log.i("yuv数据prepare失败，status = " + stateCode + " 将在5秒后重试");
                    // The retry runs on the main thread after 5000 ms.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (YunzhiReceiver.this) {
                                // Resets to Default because the state is still Prepared from the
                                // failed attempt, and prepareExtract would refuse it. The tenth
                                // failure stops the retries.
                                yuvLastStatus = yuvDefaultStatus;
                            }
                            prepareExtract();
                            Perform_PrepareExtractMethord_Count++;
                        }
                    }, PrepareExtract_Delay_Time);
                } else {
                    log.i("yuv数据prepare失败次数过多，status = " + stateCode);
                    // Back to Default, so a later restart may prepare again.
                    synchronized (YunzhiReceiver.this) {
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
                if (yuvTransportManager.needCacheFrame(timeStamp)) {
                    int bufferSize = extractorCallbackInfo.getBufferSize();
                    int YUVType = extractorCallbackInfo.getYUVType();

                    int width = extractorCallbackInfo.getWidth();
                    // 图像的高度
                    int height = extractorCallbackInfo.getHeight();

                    // The frame is read from the kit using the size and read offset that the
                    // callback reports, and is not taken from the callback object.
                    byte[] dataBytes = ExtractDelegatorKit.getInstance()
                            .readBytes(bufferSize, extractorCallbackInfo.getBufferReadOffset());

                    yuvTransportManager.deliverYuvFrameBytes(dataBytes, bufferSize, YUVType, width, height, 1, timeStamp);
                }

                // Called after every success-status callback, including frames that needCacheFrame
                // skips.
                ExtractDelegatorKit.getInstance().getNextFrame();
            } else if (stateCode == StatusCode.ERROR_EXTRACT_FOR_UNKNOWN_EXCEPTION
                    && Perform_PrepareExtractMethord_Count < Perform_PrepareExtractMethord_Max_Count) {
                // A real stop happens only from Started. From Prepared, both calls log and return
                // while the count still goes up.
                stopExtract();
                prepareExtract();
                Perform_PrepareExtractMethord_Count++;
                log.i("重新执行prepareExtract");
            } else {
                // Logs every tenth occurrence, starting with the first. The counter goes back to 0
                // after reaching 10001.
                if (yuvReceiverOtherReasonFailedCounter % 10 == 0) {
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
     * Static and volatile, so instances and the main-looper retry thread all see the same value.
     */
    volatile static private int yuvLastStatus = yuvDefaultStatus;

    static final private int PrepareExtract_Delay_Time = 5000;


    private synchronized void prepareExtract() {
        if (yuvLastStatus == yuvPreparedStatus) {
            log.i("厂商接口不允许重复调用prepareExtract");
            return;
        } else if (yuvLastStatus == yuvStartedStatus) {
            log.i("厂商接口不允许重复调用prepareExtract");
            return;
        }
        // The window runs from now to 24 h later (86,400,000 ms). Each currentTimeMillis call is
        // made separately, so the end time comes from a second reading.
        ExtractDelegatorKit.getInstance().prepareExtract(System.currentTimeMillis(), System.currentTimeMillis() + 24 * 60 * 60 * 1000,
                100, 0, 1);
        yuvLastStatus = yuvPreparedStatus;
    }

    /**
     * Sends a stop only from Started. Any other state logs and returns.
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

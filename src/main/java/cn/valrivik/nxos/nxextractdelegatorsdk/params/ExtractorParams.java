/*
 * Builds and reads the Bundle that the app sends to the extraction service to request frames,
 * keyed by a method name such as prepareExtract, startExtract, stopExtract or nextFrame. A request
 * is created with its method name and then filled with camera node, time window, frequency,
 * callback mode, single-callback interval and buffer type. The receiving side can wrap the Bundle
 * it gets and read the same values back through the getters. For absent keys the getters fall back
 * to the front camera, single callback mode, and 0 for the time and frequency values.
 */
package cn.valrivik.nxos.nxextractdelegatorsdk.params;

import android.os.Bundle;

/**
 * <pre>
 *      抽帧参数类用于构造抽帧某段时间内容的参数
 * <pre/>
 * <p>
 */
public class ExtractorParams implements IExtractorConstant {

    private static final String TAG = ExtractorParams.class.getSimpleName();

    //方法名设置
    private static final String SET_METHOD = "method";

    /**
     * Holds BACK_CAMERA_NODE or FRONT_CAMERA_NODE, and the getter falls back to the front camera.
     */
    private static final String CAMERA_NODE = "cameraId";

    //抽取时间参数
    private static final String START_TIMESTAMP = "startTimestamp";
    private static final String END_TIMESTAMP = "endTimestamp";
    private static final String EXTRACT_FREQUENCY = "extractFrequency";
    private static final String FRAME_CALLBACK_MODE = "frameCallbackMode";
    private static final String EXTRACT_SINGLE_FRAME_INTERVAL = "singleCallbackInterval";

    //抽帧数据类型
    private static final String BUFFER_TYPE = "bufferType";

    //服务方法
    public static final String METHOD_PREPARE_EXTRACT = "prepareExtract";

    public static final String METHOD_START_EXTRACT = "startExtract";

    public static final String METHOD_STOP_EXTRACT = "stopExtract";

    public static final String METHOD_NEXT_FRAME = "nextFrame";

    /**
     * The Bundle constructor swaps in the caller's object, after which the getters and setters act
     * on it directly.
     */
    private Bundle mParams = new Bundle();

    /**
     * <pre>
     *      构造抽帧参数类
     *
     * @param params 参数
     * <pre/>
     */
    public ExtractorParams(Bundle params) {
        // A null Bundle here makes every later accessor throw NullPointerException.
        mParams = params;
    }

    public ExtractorParams(String methodType) {
        mParams.putString(SET_METHOD, methodType);
    }

    public void setCameraNode(int cameraId) {
        mParams.putInt(CAMERA_NODE, cameraId);
    }

    public int getCameraNode() {
        // An absent camera id reads as FRONT_CAMERA_NODE (0), so it cannot be told apart from an
        // explicit front-camera request.
        return mParams.getInt(CAMERA_NODE, FRONT_CAMERA_NODE);
    }

    /**
     * <pre>
     *      设置抽帧起始时间戳
     *
     * @param timestamp 时间戳
     * <pre/>
     */
    public void setStartTimestamp(long timestamp) {
        mParams.putLong(START_TIMESTAMP, timestamp);
    }

    public long getStartTimestamp() {
        // Returns 0 when no start is set, and the end getter uses the same default, so an empty
        // request reads as the window 0 to 0.
        return mParams.getLong(START_TIMESTAMP, 0);
    }

    /**
     * <pre>
     *      设置抽帧终止时间戳
     *
     * @param timestamp 时间戳
     * <pre/>
     */
    public void setEndTimestamp(long timestamp) {
        mParams.putLong(END_TIMESTAMP, timestamp);
    }

    public long getEndTimestamp() {
        return mParams.getLong(END_TIMESTAMP, 0);
    }

    /**
     * <pre>
     *      设置抽帧帧频
     *
     * @param extractFrequency 帧频
     * <pre/>
     */
    public void setExtractFrequency(long extractFrequency) {
        mParams.putLong(EXTRACT_FREQUENCY, extractFrequency);
    }

    public long getExtractFrequency() {
        return mParams.getLong(EXTRACT_FREQUENCY, 0);
    }

    /**
     *  抽帧回调方式
     *  可使用{@link IExtractorConstant#FRAME_CALLBACK_MODE_SINGLE},{@link IExtractorConstant#FRAME_CALLBACK_MODE_CONTINUATION}参数
     *
     * @param callbackMode 回调方式
     */
    public void setFrameCallbackMode(int callbackMode) {
        mParams.putInt(FRAME_CALLBACK_MODE, callbackMode);
    }

    public int getFrameCallbackMode(){
        // Falls back to FRAME_CALLBACK_MODE_SINGLE (0) when no mode was set.
        return mParams.getInt(FRAME_CALLBACK_MODE, FRAME_CALLBACK_MODE_SINGLE);
    }

    /**
     *  单次抽帧回调的间隔时间设置
     */
    public void setExtractSingleFrameInterval(long singleCallbackInterval){
        mParams.putLong(EXTRACT_SINGLE_FRAME_INTERVAL,singleCallbackInterval);
    }

    public long getExtractSingleFrameInterval(){
        // Bundle.getLong without a default returns 0 for a missing interval.
        return mParams.getLong(EXTRACT_SINGLE_FRAME_INTERVAL);
    }

    /**
     * 设置抽帧码流的数据类型
     * @param bufferType 数据类型
     */
    public void setBufferType(int bufferType){
        mParams.putInt(BUFFER_TYPE,bufferType);
    }

    public int getBufferType(){
        // An absent buffer type reads as 0.
        return mParams.getInt(BUFFER_TYPE);
    }

    public String getMethod() {
        return mParams.getString(SET_METHOD);
    }

    /**
     * <pre>
     *      抽帧参数以Bundle形式返回
     *
     * @return Bundle 返回Bundle
     * <pre/>
     */
    public Bundle getBundle() {
        // Returns the live Bundle rather than a copy, so setters called afterwards still change
        // what was handed out.
        return mParams;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Prints only the camera, window, frequency and callback mode, leaving out the method,
        // interval and buffer type.
        stringBuilder.append("cameraId : ").append(getCameraNode())
                        .append(", startTimestamp : ").append(getStartTimestamp())
                        .append(" , endTimestamp : ").append(getEndTimestamp())
                        .append(" , extractFrequency : ").append(getExtractFrequency())
                        .append(", frameCallbackMode : ").append(getFrameCallbackMode());
        return stringBuilder.toString();
    }
}

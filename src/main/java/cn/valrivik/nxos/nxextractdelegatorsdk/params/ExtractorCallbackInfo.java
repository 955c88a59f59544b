/*
 * Wraps a Bundle that carries extraction results and status from the service back to the app, with
 * one typed setter and getter per key. A callback is either built empty with a method name
 * (statusCallback or frameCallback) and filled through the setters, or built around a received
 * Bundle and read through the getters. getBundle hands the same Bundle back for transport. Getters
 * with no explicit default read an absent int as 0 and an absent string as null, so the filling
 * side decides which fields carry meaning.
 */
package cn.valrivik.nxos.nxextractdelegatorsdk.params;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

/**
 *  <pre>
 *      自定义关于抽帧服务回调给App信息，用于抽帧内容
 *  <pre/>
 *  <p>
 */
public class ExtractorCallbackInfo {
    private static final String TAG = ExtractorCallbackInfo.class.getSimpleName();

    //方法名设置
    private static final String SET_METHOD = "method";

    //抽帧结果回调为单帧码流回调的key值定义
    private static final String CALLBACK_STATUS = "status";
    private static final String CALLBACK_BUFFER = "buffer";
    private static final String CALLBACK_BUFFER_READ_OFFSET = "buffer_read_offset";
    private static final String CALLBACK_BUFFER_SIZE = "buffer_size";
    private static final String CALLBACK_FRAME_BUFFER_DATA_TYPE = "buffer_data_type";
    private static final String CALLBACK_FRAME_TIMESTAMP = "timestamp";
    private static final String CALLBACK_FRAME_WIDTH = "width";
    private static final String CALLBACK_FRAME_HEIGHT = "height";
    private static final String CALLBACK_FRAME_YUV_TYPE = "yuv_type";
    private static final String CALLBACK_FRAME_ENCODE_TYPE = "encode_type";
    private static final String CALLBACK_BUFFER_FILE_PATH = "buffer_file_path";
    private static final String CALLBACK_DESCRIPTOR = "descriptor";

    //服务CallBackName
    public static final String METHOD_STATUS_CALLBACK = "statusCallback";
    public static final String METHOD_FRAME_CALLBACK = "frameCallback";

    private static final String CALLBACL_DEVICE_ID = "device_id";

    /**
     * The Bundle constructor replaces this object wholesale, while the String constructor writes
     * into this fresh Bundle.
     */
    private Bundle mParams = new Bundle();

    /**
     * 初始化抽帧回调信息对象
     *
     * @param params 参数
     */
    public ExtractorCallbackInfo(Bundle params) {
        // Keeps the caller's Bundle itself, so later setters change that object. A null argument
        // makes every later accessor throw NullPointerException.
        mParams = params;
    }

    /**
     * 初始化抽帧回调信息对象
     *
     * @param methodType 回调类型
     */
    public ExtractorCallbackInfo(String methodType) {
        // Only the method entry is set here, and every other field reads as its default until a
        // setter is called.
        mParams.putString(SET_METHOD, methodType);
    }

    public String getMethod() {
        return mParams.getString(SET_METHOD);
    }

    /**
     * 设置buffer原始数据
     *
     * @param data 原始数据
     */
    public void setBuffer(byte[] data) {
        mParams.putByteArray(CALLBACK_BUFFER, data);
    }

    /**
     * 设置读取时偏移量
     *
     * @param readOffset 读取时偏移量
     */
    public void setBufferReadOffset(int readOffset) {
        mParams.putInt(CALLBACK_BUFFER_READ_OFFSET,readOffset);
    }

    /**
     * 设置状态码
     *
     * @param status 状态码
     */
    public void setStatus(int status) {
        mParams.putInt(CALLBACK_STATUS, status);
    }

    public void setBufferSize(int size){
        mParams.putInt(CALLBACK_BUFFER_SIZE,size);
    }

    public void setTimestamp(long timestamp){
        mParams.putLong(CALLBACK_FRAME_TIMESTAMP,timestamp);
    }

    public void setWidth(int width){
        mParams.putInt(CALLBACK_FRAME_WIDTH,width);
    }

    public void setHeight(int height){
        mParams.putInt(CALLBACK_FRAME_HEIGHT,height);
    }

    public void setYUVType(int yuvType){
        mParams.putInt(CALLBACK_FRAME_YUV_TYPE,yuvType);
    }

    public void setEncodeMediaFormat(String encodeType){
        mParams.putString(CALLBACK_FRAME_ENCODE_TYPE,encodeType);
    }

    public void setBufferFilePath(String filePath){
        mParams.putString(CALLBACK_BUFFER_FILE_PATH,filePath);
    }
    public void setDeviceId(String deviceId){
        mParams.putString(CALLBACL_DEVICE_ID, deviceId);
    }

    public void setFileDescriptor(ParcelFileDescriptor parcelFileDescriptor){
        mParams.putParcelable(CALLBACK_DESCRIPTOR,parcelFileDescriptor);
    }
    /**
     * Bundle.getParcelable returns null when no descriptor was stored.
     */
    public ParcelFileDescriptor getFileDescriptor(){return mParams.getParcelable(CALLBACK_DESCRIPTOR);}

    /**
     * With no status set this returns 0, the same value as
     * StatusCode.STATUS_START_EXTRACT_FRAMES_SUCCEED.
     */
    public int getStatus(){
        return mParams.getInt(CALLBACK_STATUS);
    }

    public byte[] getBufferData() {
        return mParams.getByteArray(CALLBACK_BUFFER);
    }

    public int getBufferReadOffset(){
        return mParams.getInt(CALLBACK_BUFFER_READ_OFFSET);
    }

    public int getBufferSize(){return mParams.getInt(CALLBACK_BUFFER_SIZE);}

    public long getTimestamp(){
        // Defaults to -1, so a missing timestamp stays distinct from a stored 0.
        return mParams.getLong(CALLBACK_FRAME_TIMESTAMP,-1);
    }

    public int getWidth(){
        return mParams.getInt(CALLBACK_FRAME_WIDTH);
    }

    public int getHeight(){
        return mParams.getInt(CALLBACK_FRAME_HEIGHT);
    }

    public String getEncodeMediaFormat(){return mParams.getString(CALLBACK_FRAME_ENCODE_TYPE);}

    /**
     * No default is passed, so an absent buffer_data_type reads as 0.
     */
    public int getBufferType(){return mParams.getInt(CALLBACK_FRAME_BUFFER_DATA_TYPE);}

    /**
     * The default of -1 keeps a missing type apart from YUV_TYPE_I420, which is 0.
     */
    public int getYUVType(){return mParams.getInt(CALLBACK_FRAME_YUV_TYPE,-1);}

    public String getBufferFilePath(){return mParams.getString(CALLBACK_BUFFER_FILE_PATH);}

    public String getDeviceId(){return mParams.getString(CALLBACL_DEVICE_ID);}
    public Bundle getBundle() {
        // Returns the live Bundle, not a copy, so a change made through either side is seen by the
        // other.
        return mParams;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Every field is read through its getter, so absent values print with their defaults, e.g.
        // timestamp -1 and yuv_type -1. The buffer bytes, descriptor, method and device id are not
        // printed.
        stringBuilder.append("status : ").append(getStatus())
                .append(" , timestamp : ").append(getTimestamp())
                .append(" , width : ").append(getWidth())
                .append(" , height : ").append(getHeight())
                .append(" , encode_type : ").append(getEncodeMediaFormat())
                .append(" , yuv_type : ").append(getYUVType())
                .append(" , buffer_size : ").append(getBufferSize())
                .append(" , buffer_read_offset : ").append(getBufferReadOffset())
                .append(" , buffer_data_type : ").append(getBufferType())
                .append("buffer_file_path : ").append(getBufferFilePath());
        return stringBuilder.toString();
    }
}

/*
 * Declares the constants shared by the extraction interface: stream types, camera node ids, frame
 * callback modes, the status codes reported back in callbacks, and YUV layout codes.
 * ExtractorParams implements this interface so it can use the camera and callback-mode values
 * unqualified. ExtractorCallbackInfo carries the status and YUV codes as plain ints. The status
 * codes split into start-of-extraction results from 0 to 9 and in-progress errors from 101 to 105,
 * so a receiver can tell the two groups apart by range.
 */
package cn.valrivik.nxos.nxextractdelegatorsdk.params;

/**
 * <pre>
 *      抽帧service的常量，包括抽帧码流类型，yuv的类型,码流抽帧完成的信息回调码
 * <pre/>
 * <p>
 */
public interface IExtractorConstant {

    /**
     * 服务连通成功后，以Bundle的key-value形式发送信息，其中key的名称为BUNDLE_KEY
     */
    String BUNDLE_KEY = "key";

    /*******************start抽帧码流类型******************/
    /**
     * <pre>
     *     抽帧的码流类型
     * <pre/>
     */
    int EXTRACT_STREAM_TYPE_VIDEO = 0;

    /**
     * Stream type codes run 0, 1, 2 and must stay distinct, since they travel as plain ints.
     */
    int EXTRACT_STREAM_TYPE_PREVIEW = 1;

    int EXTRACT_STREAM_TYPE_DEVICE = 2;


    /*******************end抽帧码流类型******************/

    /*******************start抽帧摄像头结点值******************/
    /**
     * <pre>
     *     抽帧的摄像头结点值：前摄像头和后摄像头
     * <pre/>
     */
    int BACK_CAMERA_NODE = 1;

    /**
     * Front is 0, which is also what ExtractorParams.getCameraNode returns when no camera id was
     * set.
     */
    int FRONT_CAMERA_NODE = 0;


    /*******************end抽帧摄像头结点值******************/

    /*******************start抽帧回调方式类型******************/
    /**
     * <pre>
     *     抽帧回调方式
     *     可单次回调和连续回调
     * <pre/>
     */
    int FRAME_CALLBACK_MODE_SINGLE = 0;

    /**
     * Single mode is 0 and is the default that ExtractorParams.getFrameCallbackMode uses, so only
     * this value has to be set explicitly.
     */
    int FRAME_CALLBACK_MODE_CONTINUATION = 1;
    /*******************end抽帧回调方式类型******************/


    /*******************start抽帧服务完成抽帧返回状态码******************/
    /**
     * <pre>
     *     抽帧完成的回调的状态码分为两大类：
     *     第一类为成功码，第二类为失败码
     *     其中成功码里面包括多种成功情况，即开始抽帧之前已经有抽帧任务在进行中
     *     失败码包括开始抽帧时没有适配的抽帧信息，即Camera没打开，没进行数据流的设置
     *     失败码还包括抽帧过程中到达视频帧序列的起始位置或者终止位置
     * <pre/>
     */
    class StatusCode {

        /**
         * 开始抽取指定时间内数据，服务开始抽帧
         */
        public static final int STATUS_START_EXTRACT_FRAMES_SUCCEED = 0;

        /**
         * 开始抽取指定时间内数据，服务中已经有帧在抽帧任务中
         */
        public static final int STATUS_START_EXTRACT_FRAMES_ALREADY = 1;

        /**
         * 没找到抽帧目标帧的存放路径，FilePath为TempMedia为空或者设置的存储点File不存在导出抽帧失败
         */
        public static final int STATUS_START_EXTRACT_FRAMES_FAILED_FOR_MISSING_STORAGE_PATH = 2;

        /**
         * 没找到适配的时间点录像信息，抽帧失败
         */
        public static final int STATUS_START_EXTRACT_FRAMES_FAILED_FOR_NO_MATCHING_TIME_RECORD = 3;

        /**
         * 没找到适配的媒体格式信息，抽帧失败
         */
        public static final int STATUS_START_EXTRACT_FRAMES_FAILED_FOR_NO_MATCHING_PARAMETER = 4;

        /**
         * 没找到适配的媒体数据信息，抽帧失败
         */
        public static final int STATUS_START_EXTRACT_FRAMES_FAILED_FOR_SERVICE_NOT_FOUND = 5;

        /**
         * 媒体数据抽帧抛出其他异常，抽帧未知异常
         */
        public static final int STATUS_START_EXTRACT_FRAMES_FAILED_FOR_UNKNOWN_EXCEPTION = 6;

        /**
         * 抽帧完成，抽帧返回上一次Extractor抽帧序列的终点，导出抽帧失败
         */
        public static final int STATUS_END_EXTRACT_FRAMES_FOR_END_OF_FRAMES_SEQUENCE = 7;

        /**
         * 当前抽帧任务过多，无法再添加抽帧任务
         */
        public static final int STATUS_START_EXTRACT_FRAMES_FAILED_FOR_TOO_MANY_CLIENTS = 8;

        /**
         * yuv数据流不在内部实现层，抽帧任务不允许
         */
        public static final int STATUS_START_EXTRACT_FRAMES_FAILED_FOR_YUV_DATA_NOT_PERMITTED = 9;

        /**
         * 抽帧过程中抽帧服务未开启报错
         */
        public static final int ERROR_EXTRACT_FOR_NO_INITIALIZATION = 101;

        /**
         * 抽帧过程中抽帧目标文件路径找不到或者发生文件IO异常的报错
         */
        public static final int ERROR_EXTRACT_FOR_MISSING_TARGET_FILE = 102;

        /**
         * 抽帧过程中抽帧帧序列达到原始媒体数据的终点
         */
        public static final int ERROR_EXTRACT_FOR_ALREADY_REACHED_END = 103;

        /**
         * 抽帧服务过载报错
         */
        public static final int ERROR_EXTRACT_FOR_OVERTIME = 104;

        /**
         * 抽帧过程抛出其他异常的报错
         */
        public static final int ERROR_EXTRACT_FOR_UNKNOWN_EXCEPTION = 105;
    }
    /*******************end抽帧服务完成抽帧返回状态码******************/

    /*******************start抽帧数据类型******************/

    int YUV_TYPE_I420 = 0;

    /**
     * The layout codes follow I420 at 0 and run up to 6 for the yuv_type entry of a callback.
     * ExtractorCallbackInfo.getYUVType returns -1 when the entry is absent, which lies outside
     * this range.
     */
    int YUV_TYPE_YV12 = 1;

    int YUV_TYPE_NV12 = 2;

    int YUV_TYPE_NV21 = 3;

    int YUV_TYPE_YUVY = 4;

    int YUV_TYPE_YUYV = 5;

    /**
     * Highest layout code. Both sides read these as raw ints, so changing an existing value
     * changes how frames tagged with it are read.
     */
    int YUV_TYPE_YUV422P = 6;

    /*******************end抽帧数据类型******************/
}

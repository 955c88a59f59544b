package com.autonavi.socolsdk;

/**
 * 封装的视频帧数据
 */
public class FrameVideo {

    /**
     * 相机出来的yuv数据
     */
    public byte[] picData;
    /**
     * 图片宽度
     */
    public int picWidth;
    /**
     * 图片高度
     */
    public int picHeight;
}

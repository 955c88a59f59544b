package com.zallalor.coredvr;

import android.graphics.SurfaceTexture;
import android.location.Location;
import android.view.Surface;
import android.view.SurfaceHolder;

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

import java.util.List;

/**
 * 定义DVR的接口，包含DVR的相关操作和属性。<br/>
 * 实例需要手动释放（调用{@link #destroy()}方法释放相关资源）：<br/>
 * <pre>
 * MyDvr.create()
 * 或者
 * MyDvr.create(dvrListener)
 * </pre>
 *
 */
public interface IDvr {

    /**
     * 自动同步APP的时间到DVR机器上。
     */
    void syncTime();

    /**
     * 根据指定时间，同步DVR机器上的时间。
     *
     * @param milliSeconds 当前系统时间。
     * @see System#currentTimeMillis()
     */
    void syncTime(long milliSeconds);

    /**
     * 根据指定时间，同步DVR机器上的时间。
     *
     * @param year   当前年份。
     * @param month  当前月份。
     * @param day    当前日期。
     * @param hour   当前时。
     * @param minute 当前分。
     * @param second 当前秒。
     */
    void syncTime(int year,
                  int month,
                  int day,
                  int hour,
                  int minute,
                  int second);

    /**
     * APP端连接DVR端操作。
     */
    boolean connect(final String address);

    /**
     * 断开APP与DVR的连接操作。
     */
    void disconnect();

    /**
     * 获取当前连接DVR的ID。
     */
    int idConnected();

    /**
     * 获取DVR当前设置信息。
     */
    DvrSettings getDvrSettings();

    /**
     * 获取DVR当前状态信息。
     */
    DvrStatus getDvrStatus();

    /**
     * 获取DVR当前配置信息。
     */
    DvrConfig getDvrConfig();

    /**
     * 判断Manager是否已经连接上DVR设备。
     */
    boolean isConnected();

    /**
     * 获取DVR端视频宽度。
     */
    int getWidth();

    /**
     * 获取DVR端视频高度。
     */
    int getHeight();

    /**
     * 为DVR视频流数据添加{@link Surface}显示容器。
     *
     * @param type 数据流类型
     * @param surface {@link Surface}对象
     * @return true表示添加成功；false表示Surface已经添加过了。
     */
    boolean addSurface(final int type, final Surface surface);

    /**
     * 为DVR视频流数据添加{@link Surface}显示容器。
     *
     * @param surface {@link Surface}对象
     * @return true表示添加成功；false表示Surface已经添加过了。
     */
    boolean addSurface(final Surface surface);

    /**
     * 为DVR视频流数据添加显示容器（{@link SurfaceTexture}对象）。
     *
     * @param surfaceTexture {@link SurfaceTexture}对象。
     * @return true表示添加成功；false表示Surface已经添加过了。
     * @see SurfaceTexture
     */
    boolean addSurface(final SurfaceTexture surfaceTexture);

    /**
     * 为DVR视频流数据添加显示容器（{@link SurfaceHolder}对象）。
     *
     * @param surfaceHolder {@link SurfaceHolder}对象。
     * @return true表示添加成功；false表示Surface已经添加过了。
     * @see SurfaceHolder
     */
    boolean addSurface(final SurfaceHolder surfaceHolder);

    /**
     * 获取当前添加显示容器数量。
     */
    int countSurface();

    /**
     * 为DVR视频流数据移除某个数据流类型的显示容器。
     *
     * @param type 数据流类型
     * @return true表示移除成功；false表示Surface已经移除过了。
     */
    boolean removeSurface(final int type);

    /**
     * 为DVR视频流数据移除显示容器（{@link Surface}对象）。
     *
     * @param surface {@link SurfaceHolder#getSurface()}对象。
     * @return true表示移除成功；false表示Surface已经移除过了。
     */
    boolean removeSurface(final Surface surface);

    /**
     * 为DVR视频流数据移除显示容器（{@link SurfaceTexture}对象）。
     *
     * @param surfaceTexture {@link SurfaceTexture}对象。
     * @return true表示移除成功；false表示Surface已经移除过了。
     * @see SurfaceTexture
     */
    boolean removeSurface(final SurfaceTexture surfaceTexture);

    /**
     * 为DVR视频流数据移除显示容器（{@link SurfaceHolder}对象）。
     *
     * @param surfaceHolder {@link SurfaceHolder}对象。
     * @return true表示移除成功；false表示Surface已经移除过了。
     * @see SurfaceHolder
     */
    boolean removeSurface(final SurfaceHolder surfaceHolder);

    /**
     * 清除所有显示容器。
     */
    boolean cleanSurface();

    /**
     * 释放资源。
     */
    void destroy();

    /**
     * 抓取视频图像（MJPEG）。
     *
     * @param savePath 保存截图的路径。
     * @return true 成功调用，false失败。
     */
    boolean captureMjpeg(final String savePath);

    /**
     * 抓取视频图像（Video Recorder）。
     *
     * @param savePath  保存截图的路径。
     * @param timeoutMs 超过录制动作的时长。
     * @return true 成功调用，false失败。
     */
    boolean captureVideo(String savePath, int timeoutMs);

    /**
     * 获取当前视频录制的文件名称。
     * 必须初始化DVR之后，才能正确返回文件名称。
     */
    String getDvrFilename();

    /**
     * 获取当前视频录制的文件名称。
     */
    String getDvrFilenameFeature(final String feature);

    /**
     * 开始录像。
     */
    void startRecord();

    /**
     * 停止录像。
     */
    void stopRecord();

    /**
     * 拍摄照片。
     */
    void snapshot();

    /**
     * 开启GPS录取功能。
     */
    void gpsOn();

    /**
     * 关闭GPS录取功能。
     */
    void gpsOff();

    /**
     * 开启音频录制。
     */
    void audioOn();

    /**
     * 关闭音频录制。
     */
    void audioOff();

    /**
     * APP端向DVR同步GPS数据。
     * @param longitude 经度
     * @param latitude 纬度
     * @param speed 速度（km/h）
     */
    void syncGps(double longitude,
                 double latitude,
                 float speed);

    /**
     * APP端向DVR同步GPS数据（{@link Location}对象）。
     */
    void syncGps(Location location);

    /**
     * 开始SOS录像。
     */
    void sosRecord();

    /**
     * 格式化TF卡。
     */
    void formatTF();

    /**
     * 翻转图像。
     */
    void reverse();

    /**
     * 翻转图像。
     */
    void reverse(final boolean enabled);

    /**
     * 设置摄像头的录微时长。
     *
     * @param minute 录微时长，单位分钟。
     */
    void setRecordTime(final int minute);

    /**
     * 设置摄像头的当前亮度级别。
     *
     * @param brightness 亮度等级。
     */
    void setBrightness(final int brightness);

    /**
     * 退出回放。
     */
    void exitPlayback();

    /**
     * 加载回放，并设置需要回放的类型。
     *
     * @param type  回放的文件类型
     */
    void loadPlayback(int type);

    /**
     * 开始对某个回放文件的播放动作。
     *
     * @param item 开始回放的文件信息。
     */
    void startPlayback(MediaItem item);

    /**
     * 停止回放播放动作。
     */
    void stopPlayback();

    /**
     * 翻转回放图像。
     */
    @Deprecated
    void turnPlayback();

    /**
     * 暂停回放并等待继续回放的命令。
     * 调用此方法后，可以通过{@link #restartPlayback()}恢复回放。
     */
    void pausePlayback();

    /**
     * 继续回放。
     * 如果调{@link #pausePlayback()}方法暂停了回放，可以调用此方法恢复回放。
     */
    void restartPlayback();

    /**
     * 进度条拖动时，调用此方法通知DVR端拖动进度。
     */
    void changePosition(int position);

    /**
     * 调用此方法通知DVR端处理进度条拖动产生的数据流。
     */
    void seekPlayback(int position);

    /**
     * 获取本地回放资源。
     *
     * @param type 获取本地回放资源类型
     */
    List<MediaItem> getPlaybackCacheList(int type);

    /**
     * 查询回放历史。
     *
     * @param type  回放的文件类型
     * @param times 时间参数
     * @param path  文件路径
     */
    void reviewHistory(int type, long[] times, String path);

    /**
     * 删除某个回放文件。
     *
     * @param item 删除的文件信息。
     */
    void delete(MediaItem item);

    /**
     * 锁定某个回放文件。
     *
     * @param item 锁定的文件信息。
     */
    void lock(MediaItem item);

    /**
     * 解锁某个回放文件。
     */
    void unlock(MediaItem item);

    /**
     * 下载某个回放文件。
     *
     * @param item     需要下载的文件信息。
     * @param savePath 需要瓶装文件为本地的文件路径。
     */
    void downloadFile(MediaItem item, String savePath);

    /**
     * 下载（预览）某个回放文件，生成某个回放文件的预览图。
     *
     * @param item     需要下载生成“预览图”的文件信息。
     * @param savePath 需要保存“预览图”文件路径。
     */
    void downloadThumbnail(MediaItem item, String savePath);

    /**
     * 打开DVR流媒体服务。
     * 流媒体服务，运行在DVR模块中，并提供了MJPEG或者YUV数据流提供给手机端。
     *
     * @param width  视频显示宽度
     * @param format 视频显示格式。
     */
    void openShareSrc(final int width,
                      final int format);

    /**
     * 关闭DVR流媒体服务。
     */
    void closeShareSrc();

    /**
     * 打开DVR流媒体服务。
     * 流媒体服务，运行在DVR模块中，并提供了MJPEG或者YUV数据流提供给手机端。
     *
     * @param width  视频显示宽度
     * @param format 视频显示格式。
     */
    void openShareYUV(final int width,
                      final int format);

    /**
     * 关闭DVR流媒体服务。
     */
    void closeShareYUV();

    /**
     * 升级DVR固件。<br/>
     * 此方法，必须保证{@link #connect(String)}已经连接上DVR设备。
     *
     * @see #connect(String)
     */
    void upgrade(String filePath);

    /**
     * 检查固件版本。
     */
    String getFirmwareVersion();

    /**
     * 检查固件版本。
     */
    String getFirmwareEdition();

    /**
     * 设置回调监听器。
     *
     * @param listener 回调监听器
     */
    void setOnDvrSettingsCallback(final OnDvrSettingsCallback listener);

    /**
     * 设置回调监听器。
     *
     * @param listener 回调监听器
     */
    void setOnDvrStatusCallback(final OnDvrStatusCallback listener);

    /**
     * @param listener 回调监听器
     */
    void setOnDvrRecordingCallback(final OnDvrRecordingCallback listener);

    /**
     * 设置回调监听，等待APP来设置DVR设备的固件升级文件。
     *
     * @param listener 回调监听器
     */
    void setOnUpgradeReadyCallback(final OnUpgradeReadyCallback listener);

    /**
     * 设置回调监听，用于上传DVR固件的升级。
     *
     * @param listener 回调监听器
     */
    void setOnUpgradeUploadCallback(final OnUpgradeUploadCallback listener);

    /**
     * 设置回调监听，当固件升级包上传完成后，用于发动固件程序的升级。
     *
     * @param listener 回调监听器
     */
    void setOnUpgradeExecuteCallback(final OnUpgradeExecuteCallback listener);

    /**
     * 设置回调监听，当固件升级过程中的错误处理。
     *
     * @param listener 回调监听器
     */
    void setOnUpgradeErrorCallback(final OnUpgradeErrorCallback listener);

    /**
     * 设置回调监听，当连接上DVR时回调。
     *
     * @param listener 回调监听器
     */
    void setOnConnectedCallback(final OnConnectedCallback listener);

    /**
     * 设置回调监听，当完成APP端对DVR初始化时回调。
     *
     * @param listener 回调监听器
     */
    void setOnInitializedCallback(final OnInitializedCallback listener);

    /**
     * 设置回调监听，当与DVR断开连接时回调。
     *
     * @param listener 回调监听器
     */
    void setOnDisconnectedCallback(final OnDisconnectedCallback listener);

    /**
     * 设置回调监听，当DVR出现异常时回调。
     *
     * @param listener 回调监听器
     */
    void setOnExceptionCallback(final OnExceptionCallback listener);

    /**
     * 设置回调监听，视频宽度和高度发生改变时回调。
     *
     * @param listener 回调监听器
     */
    void setOnSizedCallback(final OnSizedCallback listener);

    /**
     * 设置回调监听，回放文件获取成功后进行回调。
     *
     * @param listener 回调监听器
     */
    void setOnLoadPlaybackCompletionCallback(final OnLoadPlaybackCompletionCallback listener);

    /**
     * 设置回调监听，回放文件获取失败后进行回调。
     *
     * @param listener 回调监听器
     */
    void setOnLoadPlaybackErrorCallback(final OnLoadPlaybackErrorCallback listener);

    /**
     * 设置回调监听，回放文件获取成功后进行回调。
     *
     * @param listener 回调监听器
     */
    void setOnLoadPlaybackPreparedCallback(final OnLoadPlaybackPreparedCallback listener);

    /**
     * 设置回调监听，退出回放文件。
     *
     * @param listener 回调监听器
     */
    void setOnLoadPlaybackExitCallback(final OnLoadPlaybackExitCallback listener);

    /**
     * 设置回调监听，使用APP端下载回放视频的缩略图。
     *
     * @param listener 回调监听器
     */
    void setOnDownloadThumbnailPreparedCallback(final OnDownloadThumbnailPreparedCallback listener);

    /**
     * 设置回调监听，当APP端下载回放视频的缩略图完成时回调。
     *
     * @param listener 回调监听器
     */
    void setOnDownloadThumbnailCompletionCallback(final OnDownloadThumbnailCompletionCallback listener);

    /**
     * 设置回调监听，当APP端下载回放视频的缩略图失败时回调。
     *
     * @param listener 回调监听器
     */
    void setOnDownloadThumbnailErrorCallback(final OnDownloadThumbnailErrorCallback listener);

    /**
     * 设置回调监听，使用APP端下载回放视频的所有文件。
     *
     * @param listener 回调监听器
     */
    void setOnDownloadFilePreparedCallback(final OnDownloadFilePreparedCallback listener);

    /**
     * 设置回调监听，当APP端下载回放视频时，通知给APP的下载进度。
     *
     * @param listener 回调监听器
     */
    void setOnDownloadFileProgressCallback(final OnDownloadFileProgressCallback listener);

    /**
     * 设置回调监听，当APP端下载回放视频完成时回调。
     *
     * @param listener 回调监听器
     */
    void setOnDownloadFileCompletionCallback(final OnDownloadFileCompletionCallback listener);

    /**
     * 设置回调监听，当APP端下载回放视频出错时回调。
     *
     * @param listener 回调监听器
     */
    void setOnDownloadFileErrorCallback(final OnDownloadFileErrorCallback listener);

    /**
     * 设置回调监听，回放时开始播放时回调。
     *
     * @param listener 回调监听器
     */
    void setOnPlaybackStartedCallback(final OnPlaybackStartedCallback listener);

    /**
     * 设置回调监听，回放时停止播放时回调。
     *
     * @param listener 回调监听器
     */
    void setOnPlaybackStoppedCallback(final OnPlaybackStoppedCallback listener);

    /**
     * 设置回调监听，回放时暂停播放时回调。
     *
     * @param listener 回调监听器
     */
    void setOnPlaybackPausedCallback(final OnPlaybackPausedCallback listener);

    /**
     * 设置回调监听，回放时播放化成时回调。
     *
     * @param listener 回调监听器
     */
    void setOnPlaybackPlayingCallback(final OnPlaybackPlayingCallback listener);

    /**
     * 设置回调监听，生成DVR格式化程功后回调。
     *
     * @param listener 回调监听器
     */
    void setOnFormatTFPreparedCallback(final OnFormatTFPreparedCallback listener);

    /**
     * 设置回调监听，生成DVR格式化失败后回调。
     *
     * @param listener 回调监听器
     */
    void setOnFormatTFCompletionCallback(final OnFormatTFCompletionCallback listener);

    /**
     * 设置回调监听，生成照片（缩略图）完成后回调。
     *
     * @param listener 回调监听器
     */
    void setOnCaptureMjpegCompletionCallback(final OnCaptureMjpegCompletionCallback listener);

    /**
     * 设置回调监听，生成抓取录微（缩略图）完成后回调。
     *
     * @param listener 回调监听器
     */
    void setOnCaptureVideoCompletionCallback(final OnCaptureVideoCompletionCallback listener);

    /**
     * 设置回调监听，在联网回放多个不同类型的视频时，存DVR机器中保存的回放日志。
     *
     * @param listener 回调监听器
     */
    void setOnReviewHistoryCallback(final OnReviewHistoryCallback listener);

    /**
     * 设置回调监听。
     *
     * @param listener 回调监听器
     */
    void setOnShareSrcOpenedCallback(final OnShareSrcOpenedCallback listener);

    /**
     * 设置回调监听。
     *
     * @param listener 回调监听器
     */
    void setOnShareSrcClosedCallback(final OnShareSrcClosedCallback listener);

    /**
     * 设置回调监听。
     *
     * @param listener 回调监听器
     */
    void setOnShareSrcUpdatedCallback(final OnShareSrcUpdatedCallback listener);

    /**
     * 设置回调监听。
     *
     * @param listener 回调监听器
     */
    void setOnShareSrcUpdatedNotifyCallback(final OnShareSrcUpdatedNotifyCallback listener);

    /**
     * 设置回调监听。
     *
     * @param listener 回调监听器
     */
    void setOnShareYUVOpenedCallback(final OnShareYUVOpenedCallback listener);

    /**
     * 设置回调监听。
     *
     * @param listener 回调监听器
     */
    void setOnShareYUVClosedCallback(final OnShareYUVClosedCallback listener);

    /**
     * 设置回调监听。
     *
     * @param listener 回调监听器
     */
    void setOnShareYUVUpdatedCallback(final OnShareYUVUpdatedCallback listener);

    /**
     * 设置回调监听。
     *
     * @param listener 回调监听器
     */
    void setOnShareYUVUpdatedNotifyCallback(final OnShareYUVUpdatedNotifyCallback listener);

    /**
     * 设置回调监听。
     *
     * @param listener 回调监听器
     */
    void setOnFirmwareVersionCallback(final OnFirmwareVersionCallback listener);

    /**
     * 设置回调监听。
     *
     * @param listener 回调监听器
     */
    void setOnFirmwareEditionCallback(final OnFirmwareEditionCallback listener);

    /**
     * 操作DVR命令。
     * @param cmdId 命令ID
     * @param cmdB 命令参数
     * @param cmdOS 附加数据
     */
    void cmdAny(final int cmdId,
                final int cmdB,
                final byte[] cmdOS);
}

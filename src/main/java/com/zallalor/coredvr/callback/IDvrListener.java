/*
 * Declares the events a DVR reports to a listener, each method taking first the IDvr that raised
 * it. The events cover connection and initialization, firmware and upgrade steps, TF card
 * formatting, recording and status, captures, two shared-memory frame streams, file and thumbnail
 * downloads, and playback. Implementing it directly means writing every method, while
 * BaseDvrListener supplies empty ones.
 */
package com.zallalor.coredvr.callback;

import android.os.ParcelFileDescriptor;

import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.IDvr;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;

import java.util.List;

public interface IDvrListener {

    void onConnected(IDvr dvr);

    void onDisconnected(IDvr dvr);

    void onException(IDvr dvr);

    void onInitialized(IDvr dvr);

    void onSized(IDvr dvr, int w, int h);

    void onFirmwareVersion(IDvr dvr, String version);//查询版本

    void onFirmwareEdition(IDvr dvr, String edition);

    void onUpgradeUpload(IDvr dvr, int uploaded, int totalsize);

    void onUpgradeReady(IDvr dvr);

    void onUpgradeExecute(IDvr dvr);

    void onUpgradeError(IDvr dvr, int error, String json);

    void onFormatTFPrepared(IDvr dvr);//格式化TF卡

    void onFormatTFCompletion(IDvr dvr);

    void onDvrRecording(IDvr dvr, int state, int time);

    void onDvrStatus(IDvr dvr, DvrStatus status);

    void onReviewHistory(IDvr dvr, int cam, long timestamp, ReviewItem item);

    void onCaptureVideoCompletion(IDvr dvr, String filepath);

    void onCaptureMjpegCompletion(IDvr dvr, String filepath);

    /**
     * size is the whole shared region, the 20-byte frame header included.
     */
    void onShareSrcOpened(IDvr dvr, ParcelFileDescriptor pfd, int size, int fmt, int fps, int w, int h);

    /**
     * Passes only the IDvr, with no frame data, size or header values.
     */
    void onShareSrcUpdated(IDvr dvr);

    void onShareSrcClosed(IDvr dvr);

    /**
     * The arguments are those of onShareSrcOpened.
     */
    void onShareYUVOpened(IDvr dvr, ParcelFileDescriptor pfd, int size, int fmt, int fps, int w, int h);

    /**
     * Like onShareSrcUpdated, this passes only the IDvr and no frame data.
     */
    void onShareYUVUpdated(IDvr dvr);

    void onShareYUVClosed(IDvr dvr);

    void onDownloadFileProgress(IDvr dvr, int position, int max);

    void onDownloadFilePrepared(IDvr dvr, String url);

    void onDownloadFileCompletion(IDvr dvr, String url);

    void onDownloadFileError(IDvr dvr, String url);

    void onDownloadThumbnailPrepared(IDvr dvr, String url);

    void onDownloadThumbnailCompletion(IDvr dvr, String url);

    void onDownloadThumbnailError(IDvr dvr, String url);

    void onPlaybackStarted(IDvr dvr);

    void onPlaybackStopped(IDvr dvr);

    void onPlaybackPaused(IDvr dvr);

    void onPlaybackPlaying(IDvr dvr, int index, int time);

    void onLoadPlaybackPrepared(IDvr dvr, int cam);

    void onLoadPlaybackCompletion(IDvr dvr, int cam, List<MediaItem> playlist);//返回播放列表

    void onLoadPlaybackError(IDvr dvr, int cam);

    void onLoadPlaybackExit(IDvr dvr, int cam);//被迫提前退出

    void onDvrSettings(IDvr dvr, DvrSettings settings);

}

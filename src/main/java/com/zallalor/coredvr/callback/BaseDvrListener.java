/*
 * Gives every IDvrListener callback an empty body, so a listener can be an anonymous subclass that
 * overrides only the events it handles; every other event is dropped without effect. The class is
 * abstract but declares no abstract method, so it needs at least an empty subclass body to be
 * instantiated. A method added to IDvrListener needs an empty override here too, or every concrete
 * subclass lacking it stops compiling.
 */
package com.zallalor.coredvr.callback;

import android.os.ParcelFileDescriptor;

import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.IDvr;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;

import java.util.List;

/**
 * No-op implementation of every IDvrListener method, so subclasses override only the events they
 * need.
 */
public abstract class BaseDvrListener implements IDvrListener {

    @Override
    public void onConnected(IDvr dvr) {
    }

    @Override
    public void onDisconnected(IDvr dvr) {
    }

    @Override
    public void onException(IDvr dvr) {
    }

    @Override
    public void onInitialized(IDvr dvr) {
    }

    @Override
    public void onSized(IDvr dvr, int w, int h) {
    }

    @Override
    public void onFirmwareVersion(IDvr dvr, String version) {

    }

    @Override
    public void onFirmwareEdition(IDvr dvr, String edition) {

    }

    @Override
    public void onUpgradeUpload(IDvr dvr, int uploaded, int totalsize) {

    }

    @Override
    public void onUpgradeReady(IDvr dvr) {

    }

    @Override
    public void onUpgradeExecute(IDvr dvr) {

    }

    @Override
    public void onUpgradeError(IDvr dvr, int error, String json) {

    }

    @Override
    public void onFormatTFPrepared(IDvr dvr) {

    }

    @Override
    public void onFormatTFCompletion(IDvr dvr) {

    }

    @Override
    public void onDvrRecording(IDvr dvr, int state, int time) {

    }

    @Override
    public void onDvrStatus(IDvr dvr, DvrStatus status) {

    }

    @Override
    public void onReviewHistory(IDvr dvr, int cam, long timestamp, ReviewItem item) {

    }

    @Override
    public void onCaptureVideoCompletion(IDvr dvr, String filepath) {

    }

    @Override
    public void onCaptureMjpegCompletion(IDvr dvr, String filepath) {

    }

    /**
     * An override can pass pfd and size to Share.newMemoryFile, which maps the region and splits
     * it into the 20-byte header and the body.
     */
    @Override
    public void onShareSrcOpened(IDvr dvr, ParcelFileDescriptor pfd, int size, int fmt, int fps, int w, int h) {

    }

    /**
     * The call carries no frame data, only the IDvr, so an override must fetch the frame itself,
     * for instance with Share.read() on a mapping made from the opened pfd.
     */
    @Override
    public void onShareSrcUpdated(IDvr dvr) {

    }

    @Override
    public void onShareSrcClosed(IDvr dvr) {

    }

    /**
     * The YUV stream has the same opened, updated and closed shape as the Src stream above.
     */
    @Override
    public void onShareYUVOpened(IDvr dvr, ParcelFileDescriptor pfd, int size, int fmt, int fps, int w, int h) {

    }

    @Override
    public void onShareYUVUpdated(IDvr dvr) {

    }

    @Override
    public void onShareYUVClosed(IDvr dvr) {

    }

    @Override
    public void onDvrSettings(IDvr dvr, DvrSettings dvrSettings) {

    }

    @Override
    public void onDownloadFileProgress(IDvr dvr, int position, int max) {

    }

    @Override
    public void onDownloadFilePrepared(IDvr dvr, String url) {

    }

    @Override
    public void onDownloadFileCompletion(IDvr dvr, String url) {

    }

    @Override
    public void onDownloadFileError(IDvr dvr, String url) {

    }

    @Override
    public void onDownloadThumbnailPrepared(IDvr dvr, String url) {

    }

    @Override
    public void onDownloadThumbnailCompletion(IDvr dvr, String url) {

    }

    @Override
    public void onDownloadThumbnailError(IDvr dvr, String url) {

    }

    @Override
    public void onPlaybackStarted(IDvr dvr) {

    }

    @Override
    public void onPlaybackStopped(IDvr dvr) {

    }

    @Override
    public void onPlaybackPaused(IDvr dvr) {

    }

    @Override
    public void onPlaybackPlaying(IDvr dvr, int index, int time) {

    }

    @Override
    public void onLoadPlaybackPrepared(IDvr dvr, int cam) {

    }

    @Override
    public void onLoadPlaybackError(IDvr dvr, int cam) {

    }

    @Override
    public void onLoadPlaybackExit(IDvr dvr, int cam) {

    }

    /**
     * The parameter is named items here and playlist in the interface; only its type and position
     * matter for the override.
     */
    @Override
    public void onLoadPlaybackCompletion(IDvr dvr, int cam, List<MediaItem> items) {

    }
}

/*
 * Receives YUV frames as byte arrays from a DVR client library rather than through a shared
 * descriptor. start registers three callbacks and connects with a filename from DvrFilenameUtils.
 * Once connected, it reports support and opens YUV sharing, and from then on each update goes to
 * deliverYuvFrameBytes.
 */
package com.autonavi.socol.yuvshare;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.zallalor.coredvr.DvrFilenameUtils;
import com.zallalor.coredvr.IDvr;
import com.zallalor.coredvr.MyDvr;
import com.zallalor.coredvr.callback.OnConnectedCallback;
import com.zallalor.coredvr.callback.OnShareYUVOpenedCallback;
import com.zallalor.coredvr.callback.OnShareYUVUpdatedCallback;
import com.autonavi.socol.log.AbstractLogger;

public class XinHuaReceiver extends BaseYuvReceiver {

	private IDvr xinHuaDvr;

	@Override
	public void start(Context context, AbstractLogger log, IYuvCallback yuvCallback, IARDataTransmission ardataTransmission) {
		super.start(context, log, yuvCallback, ardataTransmission);
		xinHuaDvr = MyDvr.create();
		xinHuaDvr.setOnConnectedCallback(new OnConnectedCallback() {
			@Override
			public void onConnect(IDvr iDvr) {
				log.i("onConnect-----------------");
				yuvTransportManager.supportYuvInterface(true);
				yuvTransportManager.setYuvServerConnection(XinHuaReceiver.this);
				// Sharing is opened only from this callback, so no updates arrive before a
				// connection; reStartYuvFrame repeats the same call with the same arguments.
				xinHuaDvr.openShareYUV(0, 10);
			}
		});
		xinHuaDvr.setOnShareYUVOpenedCallback(new OnShareYUVOpenedCallback() {
			@Override
			public void onOpened(IDvr iDvr, ParcelFileDescriptor parcelFileDescriptor, int size, int fmt, int fps, int width,
			                     int height) {
				// Only logged; the descriptor and size given here are not used.
				log.i("onOpened........");
			}
		});
		xinHuaDvr.setOnShareYUVUpdatedCallback(new OnShareYUVUpdatedCallback() {
			@Override
			public void onUpdated(IDvr iDvr, byte[] bytes, int n, int fmt, int fps, int width, int height, long timestamp) {
				// n (the bytes read) is the length and width x height the frame's size. Format 0 and
				// orientation 1 are fixed. The DVR's timestamp goes in as the timestamp.
				yuvTransportManager.deliverYuvFrameBytes(bytes, n, 0, width, height, 1, timestamp);
			}
		});

		String dvrFilename = DvrFilenameUtils.getFilename(context);
		log.i("dvrFilename = "+dvrFilename);
		// With no filename, connect is never called, so no callback fires and support is never
		// switched on here.
		if (dvrFilename != null) {
			xinHuaDvr.connect(dvrFilename);
		}
	}

	@Override
	public void reStartYuvFrame() {
		super.reStartYuvFrame();
		xinHuaDvr.openShareYUV(0, 10);
	}

	@Override
	public void stopYuvFrame() {
		super.stopYuvFrame();
		// The base method runs first, then sharing is closed, so updates stop until
		// reStartYuvFrame opens it again.
		xinHuaDvr.closeShareYUV();
	}
}

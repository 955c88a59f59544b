/*
 * Shared base for the receivers. start stores the context and logger, creates a new
 * YuvTransportManager for the given callback and reports support as false; the shown subclasses
 * switch it to true once their shared memory is usable. The frame-control and data methods do
 * nothing here.
 */
package com.autonavi.socol.yuvshare;

import android.content.Context;

import com.autonavi.socol.log.AbstractLogger;

public class BaseYuvReceiver implements IYuvServerConnection {
	protected AbstractLogger log;
	protected Context mContext;
	protected YuvTransportManager yuvTransportManager;

	@Override
	public void start(Context context, AbstractLogger abstractLogger, IYuvCallback yuvCallback,IARDataTransmission mARDataTransmission) {
		this.mContext = context;
		this.log = abstractLogger;
		yuvTransportManager = new YuvTransportManager();
		yuvTransportManager.setYuvCallback(yuvCallback);
		yuvTransportManager.supportYuvInterface(false);
	}

	@Override
	public void reStartYuvFrame() {

	}
	
	@Override
	public void stopYuvFrame() {

	}

	@Override
	public void dataTransmission(int offset, int length, int rotate, int width,
			int height) {
		
	}


}

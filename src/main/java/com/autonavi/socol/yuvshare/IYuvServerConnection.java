/*
 * Lifecycle common to the receivers: start wires logger, callback and frame source, two methods
 * pause and resume frames, and dataTransmission reports one frame region.
 */
package com.autonavi.socol.yuvshare;

import android.content.Context;

import com.autonavi.socol.log.AbstractLogger;

public interface IYuvServerConnection {
	

	public void start(Context context, AbstractLogger abstractLogger, IYuvCallback yuvCallback,IARDataTransmission mARDataTransmission);
	public void reStartYuvFrame();
	public void stopYuvFrame();
	
	public void dataTransmission(int offset, int length, int rotate, int width,
			int height);
}

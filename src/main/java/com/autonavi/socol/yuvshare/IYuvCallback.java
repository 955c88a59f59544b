/*
 * Consumer of frames, given either as a descriptor with offset and length into shared memory or as
 * copied bytes, and told whether the interface is supported.
 */
package com.autonavi.socol.yuvshare;

public interface IYuvCallback {
	
	public void deliverYuvFrame(int fd, int offset, int length, int rotate, int width,
			int height, int flag, long timestamp) ;

	public void deliverYuvFrameBytes(byte[] bytes, int length, int rotate, int width,
			int height, int flag, long timestamp);
	
	public boolean needCacheFrame(long timestamp);
	
	public void supportYuvInterface(boolean support) ;
}

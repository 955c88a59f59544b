/*
 * A single notification that a service connection has been lost.
 */
package com.autonavi.socol.yuvshare;

public interface IServiceConnectionCallback {
	public void onDisconnected();
}

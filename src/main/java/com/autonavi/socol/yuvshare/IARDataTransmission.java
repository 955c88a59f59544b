/*
 * A frame source in the order ARTransmission drives it: size and rate setup, then the
 * shared-memory descriptor and length, then, in active mode, callback registration and readData
 * pulls, with start and stop gating delivery.
 */
package com.autonavi.socol.yuvshare;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IARDataTransmission {
	
	public void init(int width,int height)  throws RemoteException;
	
	public void unInit() throws RemoteException;
	
	public void setFrameRate(int frameRate) throws RemoteException;
	
	public ParcelFileDescriptor getParcelFileDescriptor()throws RemoteException;

	public int getParcelFileLength()throws RemoteException;
	
	public void start() throws RemoteException;
	
	public void stop() throws RemoteException;
	
	public boolean isActiveMode();
	
	public void readData() throws RemoteException;
	
	public void setDataTransmissionCallback() throws RemoteException;
}

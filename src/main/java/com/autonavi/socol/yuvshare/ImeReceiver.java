/*
 * Shares one MemoryFile with the platform camera class and polls its header for new frames. start
 * creates the memory and obtains its descriptor by reflection. It passes the descriptor to a
 * static setShareFD found on android.hardware.Camera, and only then reports support and starts a
 * polling thread. Every failure reports no support and returns before that thread exists. The
 * thread reads the 15-byte header every 100 ms and forwards a ready frame by descriptor.
 */
package com.autonavi.socol.yuvshare;

import android.content.Context;
import android.os.MemoryFile;
import android.os.RemoteException;

import com.autonavi.socol.log.AbstractLogger;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

public class ImeReceiver extends BaseYuvReceiver{
	private MemoryFile memoryFile=null;
	
	private static final int IMAGE_LENGTH=3110400;
	// 15 字节的帧头 + 图像数据
	private static final int MEMORY_LENGTH=IMAGE_LENGTH+15;
	
	private int fd;
	private FileDescriptor fileDescriptor;
	private Thread mThread=null;
	/**
	 * Starts true, so polling begins as soon as the thread runs.
	 */
	private volatile boolean canPerformReceiveData=true;
	
	@Override
	public void start(Context context, final AbstractLogger abstractLogger,
					  IYuvCallback yuvCallback, IARDataTransmission mARDataTransmission) {
		super.start(context, abstractLogger, yuvCallback,mARDataTransmission);
		startShareMemory();
	}

	private void startShareMemory(){
		log.i("开始创建yuv共享内存!!");
		try {
			memoryFile = new MemoryFile("yuv_memory",MEMORY_LENGTH);
		} catch (IOException e) {
			e.printStackTrace();
			log.i("创建yuv共享内存失败，message="+e.getMessage());
			yuvTransportManager.supportYuvInterface(false);
			return;
		}
		
		try {
			Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
			fileDescriptor = (FileDescriptor) method.invoke(memoryFile);
		} catch (Exception e) {
			e.printStackTrace();
			log.i("获取yuv共享内存getFileDescriptor失败，message="+e.getMessage());
			log.i("" +e.getMessage());
			yuvTransportManager.supportYuvInterface(false);
			return;
		}
		boolean setShareFD = setShareFD("android.hardware.Camera", fileDescriptor);
		if(setShareFD == false) {
			log.i("调用setShareFD失败");
			yuvTransportManager.supportYuvInterface(false);
			return;
		}
		try {
			log.i(fileDescriptor.toString());
			Method method = FileDescriptor.class.getDeclaredMethod("getInt$");
			// getInt$ yields the numeric descriptor that deliverYuvFrame needs, whereas setShareFD
			// received the FileDescriptor object itself.
			fd = (Integer)method.invoke(fileDescriptor);
		} catch (Exception e) {
			e.printStackTrace();
			log.i("获取yuv共享内存fd失败，message="+e.getMessage());
			yuvTransportManager.supportYuvInterface(false);
			return;
		}
		yuvTransportManager.supportYuvInterface(true);
		yuvTransportManager.setYuvServerConnection(ImeReceiver.this);
		
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true){
					try {
						if(canPerformReceiveData){
							receiveData();
						}else {
							synchronized (mThread) {
								// The flag is checked again under the lock because reStartYuvFrame
								// sets it before notifying on the same monitor. If the notify came
								// between the outer check and this point, the re-check sees true
								// and the thread skips wait instead of missing the wake-up.
								if(!canPerformReceiveData) mThread.wait();
							}
						}
						Thread.sleep(100);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					
				}
				
			}
		});
		mThread.start();
	}
	
	private void receiveData() throws IOException, RemoteException{
		// Header as read below: byte 0 is the ready marker, byte 1 rotate, byte 2 flag, bytes 3–4
		// width, 5–6 height and 7–14 timestamp. Each call takes a fresh stream, so the read starts
		// at offset 0.
		byte[] bytes=new byte[15];
		memoryFile.getInputStream().read(bytes, 0, 15);
		byte type=bytes[0];
		// 帧头首字节为 1 表示有新帧
		if(type==1){
			byte rotate=bytes[1];
			byte flag=bytes[2];
			short width=DataConvert.getShort(bytes, 3);
			short height=DataConvert.getShort(bytes, 5);
			long timestamp = DataConvert.bytesToLong(bytes, 7);
			// For 640x480 this gives 640*480*3/2 = 460800 bytes, delivered as starting at offset
			// 15, right after the header.
			int yuvlength =  width * height * 3 / 2;
			// A zero flag is sent as 1, so the consumer never gets 0 from this receiver.
			if(flag==0) flag=1;
			yuvTransportManager.deliverYuvFrame(fd, 15, yuvlength, rotate, width, height, flag, timestamp);
			// Writing 0 over byte 0 marks the frame consumed; later polls skip it until that byte
			// reads 1 again.
			bytes[0]=0;
			memoryFile.getOutputStream().write(bytes, 0, 1);
		}
	}
	private boolean setShareFD(String className, Object shareFd){
		boolean result = false;
		if(className!=null && !className.equals("")){
			try {
				Method methods [] = Class.forName(className).getDeclaredMethods();
				Method method = null;
				for(int i = 0; methods!= null && i < methods.length; i++){
					if(methods[i].getName().equals("setShareFD")){
						method = methods[i];
						break;
					}
				}
				// The first method named setShareFD is taken and invoked with a null receiver, as
				// a static method. Any exception, including a failed class lookup, makes the
				// result false.
				AshUtil.invokeMethod(null, method, shareFd);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
				log.i("设置共享内存句柄给系统失败（setShareFD），message="+e.getMessage());
			}
		}else{
			result = false;
		}
		return result;
	}
	@Override
	public void reStartYuvFrame() {
		canPerformReceiveData=true;
		// When setup failed there is no thread, so only the flag is set.
		if(mThread==null) return;
		synchronized (mThread) {
			mThread.notify();
		}
	}
	@Override
	public void stopYuvFrame() {
		canPerformReceiveData=false;
	}
}

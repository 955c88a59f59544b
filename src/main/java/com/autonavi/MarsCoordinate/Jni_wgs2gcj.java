package com.autonavi.MarsCoordinate;

/**
 * @ClassName Jni_wgs2gcj
 * @Description 坐标转换加密函数
 */
public class Jni_wgs2gcj {
	static{
		java.lang.System.loadLibrary("Jni_wgs2gcj");
	}
	/**
	 * WGS-84 to GCJ-02
	 * @param poss 输入的坐标
	 * @param outPoss 转换后的坐标
	 * @param swich 转换参数
	 * @return 0 表示转换成功
	 */
	public static native int wgs2gcj(double[] poss, double[] outPoss, int swich);

	public static native int wgs2gcj_second(double[] poss, double[] outPoss, int swich);

	public static boolean latLngtoConert(double[] poss,double[] outPoss,int swich) {
		int result = wgs2gcj(poss,outPoss,swich);
		boolean isSuccess = result == 0;
		return isSuccess;
	} 
}

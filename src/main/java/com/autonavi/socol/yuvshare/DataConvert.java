/*
 * Decodes little-endian values that start at index; the caller keeps index plus two or eight bytes
 * inside the array.
 */
package com.autonavi.socol.yuvshare;

/**
 * Reads little-endian values out of frame headers.
 */
public class DataConvert {

	public static short getShort(byte[] bytes, int index) {
		return (short) ((bytes[index] & 0xFF) | ((bytes[index + 1] & 0xFF) << 8));
	}

	public static long bytesToLong(byte[] bytes, int index) {
		long value = 0;
		for (int i = 7; i >= 0; i--) {
			// The loop walks from index+7 down to index, so the byte at index ends up lowest.
			value = (value << 8) | (bytes[index + i] & 0xFF);
		}
		return value;
	}
}

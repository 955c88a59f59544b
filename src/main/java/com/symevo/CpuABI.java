/*
 * Declares one native method implemented in the emptyjni library.
 */
package com.symevo;

public class CpuABI {

	public native String getCpuABI();

	static {
        // Runs at class initialization, so getCpuABI resolves before any call.
        System.loadLibrary("emptyjni");
    }
	
}

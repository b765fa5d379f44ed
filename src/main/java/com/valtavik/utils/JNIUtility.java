package com.valtavik.utils;

import java.nio.ByteBuffer;

public class JNIUtility {
	// Wraps a native function for getting a ByteBuffer's address.
	public static native long getDirectBufferAddress(ByteBuffer byteBuffer);
	
	static {
		// Loaded once, on first use of the class. getDirectBufferAddress cannot run without it.
		System.loadLibrary("casino_main");
	}
}

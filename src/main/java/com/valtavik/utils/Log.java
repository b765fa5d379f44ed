/*
 * Static debug, info and error helpers over android.util.Log, so every plug-in message carries one
 * tag and can be filtered together.
 */
package com.valtavik.utils;

/**
 * Writes the plug-in's messages to Android's log under one tag.
 */
public class Log {
	/**
	 * Filtering Logcat by this tag shows all of the plug-in's messages.
	 */
	private static final String TAG = "Valtavik";

	public static void d(String message) {
		android.util.Log.d(TAG, message);
	}

	public static void i(String message) {
		android.util.Log.i(TAG, message);
	}

	public static void e(String message) {
		android.util.Log.e(TAG, message);
	}
}

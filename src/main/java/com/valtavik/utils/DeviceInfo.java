/*
 * Gathers build, CPU and root facts into one JSON object, or null when building it fails.
 */
package com.valtavik.utils;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about this device, as one JSON object.
 */
public class DeviceInfo {

	public static JSONObject collect() {
		try {
			JSONObject info = new JSONObject();
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("brand", Build.BRAND);
			info.put("model", Build.MODEL);
			info.put("device", Build.DEVICE);
			info.put("osVersion", Build.VERSION.RELEASE);
			info.put("sdkInt", Build.VERSION.SDK_INT);
			// Supported ABIs in the system's order of preference, most preferred first.
			info.put("abis", new JSONArray(Build.SUPPORTED_ABIS));
			info.put("processors", Runtime.getRuntime().availableProcessors());
			// RootUtil's check runs again on every collect call.
			info.put("rooted", RootUtil.isDeviceRooted());
			return info;
		} catch (JSONException e) {
			Log.e("Can't collect device info: " + e);
			// Callers get null, not a partial object, when any put fails.
			return null;
		}
	}
}

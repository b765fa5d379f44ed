/*
 * Reports whether the device looks rooted from two static checks, keeping no state between calls.
 */
package com.valtavik.utils;

import android.os.Build;

import java.io.File;

/**
 * Tells a rooted device by a build signed with test keys or an su binary on the usual paths.
 */
public class RootUtil {
	private static final String[] SU_PATHS = {
			"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk"
	};

	public static boolean isDeviceRooted() {
		// TAGS can be null, so it is checked before contains; a tag match returns before any path
		// is tried.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
		for (String path : SU_PATHS) {
			// One existing path is enough to answer true.
			if (new File(path).exists()) return true;
		}
		return false;
	}
}

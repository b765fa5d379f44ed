/*
 * Reports package facts to the Unity side: the installer package, the app version name and the URL
 * of the streaming assets. getStreamingAssetsPath chooses between a verified split APK stored
 * under the app's files directory and the base APK. It builds the split path from getVersionCode
 * and getSplitName.
 */
package com.valtavik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.valtavik.activities.MainActivity;
import com.unity3d.player.BuildConfig;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AppInfo {
	/**
	 * Holds the cached VERSION_NAME; an empty result is never cached, so a failed lookup is
	 * retried on the next call.
	 */
	private static String version;
	
	/**
	 * Returns 0 when the package lookup fails, and that 0 then becomes a folder name in the split
	 * path.
	 */
	private static int getVersionCode(@NonNull Context context) {
		int v = 0;
		
		try {
			v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException x) {
			x.printStackTrace();
			Log.e("Failed to get version code: " + x);
		}
		
		return v;
	}
	
	/**
	 * Returns the name of the loaded split file.
	 */
	private static String getSplitName(@NonNull Context context) {
		// Strips this app's package name plus one separator character; for example, resource
		// package "a.b.x" with app package "a.b" gives "x".
		return ExternalResources.getPackage(context).substring(context.getPackageName().length() + 1);
	}
	
	public static String getInstallerPackage() {
		Activity activity = UnityPlayer.currentActivity;
		PackageManager pm = activity.getPackageManager();
		if (pm == null) return "unknown";

		try {
			// trying get installer
			String installer = pm.getInstallerPackageName(activity.getPackageName());
			return (installer == null || installer.isEmpty()) ? "unknown" : installer;
		}
		catch (Exception e) {
			Log.e("Exception while getting installer: " + e.getMessage());
			return "unknown";
		}
	}
	
	public static String getStreamingAssetsPath() {
		Context context = MainActivity.current();
		String p;
		// A resource package that differs from the app package points to a split at
		// files/splitcompat/<versionCode>/verified-splits/<split>.apk, with the base APK as
		// fallback when that file is absent.
		if (!context.getPackageName().equals(ExternalResources.getPackage(context))) {
			
			File f = context.getFilesDir();
			f = new File(f, "splitcompat");
			f = new File(f, Integer.toString(getVersionCode(context)));
			f = new File(f, String.format("verified-splits/%s.apk", getSplitName(context)));
			p = f.getAbsolutePath();
			Log.i("Tried an apk file here: " + p + ", exists: " + f.exists());
			if (!f.exists()) p = MainActivity.current().getPackageResourcePath();
		} else {
			p = MainActivity.current().getPackageResourcePath();
		}
		// Wraps the chosen APK path as a jar URL that points at the assets folder inside it.
		p = "jar:file://" + p + "!/assets";
		Log.i("Streaming assets path is now: " + p);
		return p;
	}

	public static String getVersion() {
        if (!TextUtils.isEmpty(version)) {
			return version;
		}
		try {
			return version = (String) BuildConfig.class.getDeclaredField("VERSION_NAME").get(null);
		} catch (IllegalAccessException | NoSuchFieldException x) {
			x.printStackTrace();
			Log.e("Failed to get version: " + x);
			return "";
		}
	}
}

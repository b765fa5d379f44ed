/*
 * Static helpers that native or Unity code calls for device, package and system services. Nearly
 * all of them reach Android through UnityPlayer.currentActivity. UnitySendMessage is the only one
 * that checks that activity for null or destruction. Most failures end in a fallback value rather
 * than an exception: "en", -1, false, null, Long.MAX_VALUE or the caller's default.
 */
package com.valtavik.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class HWUtils {
	
	public static final Uri URI = new Uri.Builder().scheme("content")
			.authority("com.valtavik.provider")
			.appendPath("logintoken").build();

    /**
     * Returns false when there is no live activity or the send throws; a null message goes out as
     * an empty string.
     */
    public static boolean UnitySendMessage(String objName, String methodName, String message) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity != null && !activity.isDestroyed()) {
            try {
                Log.i("UnitySendMessage to " + objName + " on " + methodName + " with " + message);
                UnityPlayer.UnitySendMessage(objName, methodName, message == null ? "" : message);
            } catch (Exception e) {
                Log.e("Error in send message: " + e);
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * With no metadata bundle, the default comes back untrimmed. Otherwise Bundle.getString yields
     * the default for a missing key and the result is trimmed, so null appears only when the
     * default is null.
     */
    private static String getMetadataValue(final ApplicationInfo info, final String key, final String defaultReturnValue) {
        if (info.metaData == null) return defaultReturnValue;

        final String raw = info.metaData.getString(key, defaultReturnValue);
        return raw == null ? null : raw.trim();
    }
	
	public static boolean areGooglePlayServicesAvailable() {
        Context c = UnityPlayer.currentActivity.getApplicationContext();
		// Only ConnectionResult.SUCCESS counts; any other status, such as a required update,
		// returns false.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS;
	}
	
	public static boolean canOpenUrl(String url) {
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, the ones a
		// plain startActivity of this VIEW intent could reach.
		int size = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PackageManager.MATCH_DEFAULT_ONLY).size();
		return size > 0;
	}
	
	public static void copyToClipboard(final String str) {
        Activity act = UnityPlayer.currentActivity;
        // The clipboard write is posted to the UI thread and may happen after this method returns.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager manager = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = ClipData.newPlainText(null, str);
                manager.setPrimaryClip(data);
            }
        });
    }
	public static void finishActivity() {
		UnityPlayer.currentActivity.finish();
	}
	
	public static String formatPrice(String currencyCode, double price) {

		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
		// Currency.getInstance throws for a code that is not a known ISO 4217 code. Number style
		// follows the default locale; for example, "EUR" and 4.99 in a US English locale give
		// "€4.99".
		format.setCurrency(Currency.getInstance(currencyCode));

		return format.format(price);
	}
	
	public static long getAvailableMemory() {
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// In bytes.
		return mi.availMem;
	}
	
	public static int getBundleVersionCode() {

		try {
			Context context = UnityPlayer.currentActivity.getApplicationContext();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (Exception e) {
			// Any exception, including a missing activity, yields -1.
			return -1;
		}
	}
	
	public static float getDPI() {
		DisplayMetrics dm = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
		// Mean of horizontal and vertical dpi; for example, 400 and 402 give 401.
		return (dm.xdpi + dm.ydpi) * 0.5f;
	}
	
	public static long getFreeDiskSpace(String path) {
		try {
			File file = new File(path);
			
			// Walks up to the nearest existing directory; for /data/x/y/f.bin where only /data/x
			// exists, the free space of /data/x is returned.
			while (file != null && (!file.exists() || !file.isDirectory())) {
				file = file.getParentFile();
			}
			
			if (file != null && file.isDirectory() && file.exists()) return file.getFreeSpace();
		} catch (Exception e) {
			Log.e("Cant get free memory for path: " + e.getMessage());
		}
		
		// Long.MAX_VALUE when no ancestor exists or the lookup throws, so an unknown answer never
		// looks too small.
		return Long.MAX_VALUE;
	}
	
	public static String getFullDeviceInfo() {
		JSONObject info = DeviceInfo.collect();
		// Null when DeviceInfo.collect yields null.
		return info != null ? info.toString() : null;
	}
	
	public static String[] getInstalledApps() {

		Context context = UnityPlayer.currentActivity.getApplicationContext();
		// Empty array when there is no application context.
		if (context == null) return new String[0];

		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

		String[] result = new String[packages.size()];
		for (int i = 0; i < packages.size(); i++) {
			result[i] = packages.get(i).packageName;
		}

		return result;
	}
	
	public static String getLanguage() {
		String s;
		try {
			s = ExternalResources.getString("language_id");
		} catch (Exception e) {
			s = "en";
		}
		// "en" covers both a missing string and a failed lookup.
		return s == null ? "en" : s;
	}
	
	public static String getLocalizedString(String key) {
		
		return ExternalResources.getString(key);
	}
	
	public static String getMetadataString(final String key, final String defaultReturnValue) {
		try {
			final ApplicationInfo info = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			return getMetadataValue(info, key, defaultReturnValue);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return defaultReturnValue;
		}
	}
	
	public static String getStringResource(String key) {
		try {
            String r = ExternalResources.getString(key);
            // A missing key is logged but still returns null, the same as a failed lookup.
            if (r == null) Log.e("[HWUtils] Requested resource string doesn't exist");
			return r;
		} catch (Exception e) {
			Log.e("[HWUtils] Can't get resource string : " + e.getMessage());
		}
		return null;
	}
	
	public static long getUnixTimeStamp() {
		// Whole seconds; the integer division drops the milliseconds.
		return System.currentTimeMillis() / 1000;
	}
	
	public static boolean isDeviceRooted() {
		return RootUtil.isDeviceRooted();
	}
	
	public static boolean isGooglePlayInstalled() {
		boolean installed;
		try {
			Context context = UnityPlayer.currentActivity.getApplicationContext();
			// Finding the Play Store package at all counts as installed.
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
			installed = true;

		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	
	public static boolean isLowMemory() {
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.lowMemory;
	}
	
	public static boolean isSystemApp() {
		
		boolean result = false;
		// Preinstalled apps and updates to them both count as system apps; a failed lookup returns
		// false.
		int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		try {
			ApplicationInfo info = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			result = (info.flags & mask) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		
		return result;
	}
	
	public static String loadProjectSettings() {
		StringBuilder buf= new StringBuilder();
		InputStream json;
		try {
			// Lines are joined without newlines; on an IOException, whatever was read so far is
			// returned, possibly an empty string.
			json=UnityPlayer.currentActivity.getAssets().open("ProjectSettings.xml");
			BufferedReader in=new BufferedReader(new InputStreamReader(json, StandardCharsets.UTF_8));
			String str;
			
			while ((str = in.readLine()) != null) buf.append(str);
			in.close();
		} catch (IOException e) {
			Log.e("Error while reading file: " + e);
		}

		return buf.toString();
	}
	
	public static void openApplicationsListInSettings() {
		
		Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public static void startUpdate(String localFilePath) {
		Intent intent;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri apkUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName() + ".ImageCacheProvider", new File(localFilePath));
			
			intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
					.setData(apkUri)
					.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else {
			// Older versions take the file URI directly, with the APK MIME type.
			intent = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(Uri.fromFile(new File(localFilePath)), "application/vnd.android.package-archive")
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		UnityPlayer.currentActivity.startActivity(intent);
	}

    /**
     * Same lookup as the other overload, but with a caller-supplied Context, so it works without
     * UnityPlayer.currentActivity.
     */
    public static String getMetadataString (Context c, final String key, final String defaultReturnValue) {
        try {
            final ApplicationInfo info = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            return getMetadataValue(info, key, defaultReturnValue);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return defaultReturnValue;
        }
    }
}

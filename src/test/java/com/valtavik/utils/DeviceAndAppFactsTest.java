/*
 * Checks what HWUtils, ScreenInfo and AppInfo report for MainActivity's package as Robolectric
 * sets it up. Where a fact depends on package-manager state, that state is changed through shadows
 * before the check.
 */
package com.valtavik.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import com.valtavik.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndAppFactsTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void deviceFacts() throws Exception {
		JSONObject info = new JSONObject(HWUtils.getFullDeviceInfo());
		assertEquals(android.os.Build.MODEL, info.getString("model"));
		assertFalse(HWUtils.isDeviceRooted());
		assertTrue(HWUtils.getAvailableMemory() >= 0);
		assertFalse(HWUtils.isLowMemory());
		assertTrue(HWUtils.getDPI() > 0);
		// There are no insets here, so all four values are zero.
		assertArrayEquals(new int[]{0, 0, 0, 0}, ScreenInfo.getScreenSafeAreaInsets());
		View decor = activity.getWindow().getDecorView();
		// The window size comes back as height first, then width, of the decor view.
		assertArrayEquals(new int[]{decor.getHeight(), decor.getWidth()}, ScreenInfo.getWindowSize());
	}

	@Test
	public void freeDiskSpaceMeasuresTheNearestExistingDirectory() throws Exception {
		File root = folder.getRoot();
		// A path whose directories don't exist yet is measured at the nearest one that does. A
		// relative path gives Long.MAX_VALUE.
		long free = HWUtils.getFreeDiskSpace(new File(root, "not/yet/made").getPath());
		assertTrue(free > 0 && free < Long.MAX_VALUE);
		assertEquals(Long.MAX_VALUE, HWUtils.getFreeDiskSpace("relative"));
	}

	@Test
	public void appFacts() {
		assertEquals(1, HWUtils.getBundleVersionCode());
		assertEquals("1.0", AppInfo.getVersion());
		assertFalse(HWUtils.isSystemApp());
		assertTrue(java.util.Arrays.asList(HWUtils.getInstalledApps()).contains("com.valtavik.main"));
		assertFalse(HWUtils.areGooglePlayServicesAvailable());
		// With no installer recorded the answer is the string unknown, and it follows the
		// installer once one is set.
		assertEquals("unknown", AppInfo.getInstallerPackage());
		activity.getPackageManager().setInstallerPackageName("com.valtavik.main", "com.android.vending");
		assertEquals("com.android.vending", AppInfo.getInstallerPackage());
		// The streaming assets path is a jar URL into the package file, ending in !/assets.
		assertEquals("jar:file://" + activity.getPackageResourcePath() + "!/assets", AppInfo.getStreamingAssetsPath());
	}

	@Test
	public void googlePlayIsInstalledOnceItsPackageIs() {
		// Play counts as installed only once its package is known to the package manager.
		assertFalse(HWUtils.isGooglePlayInstalled());
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(activity.getPackageManager()).installPackage(store);
		assertTrue(HWUtils.isGooglePlayInstalled());
	}

	@Test
	public void metadataIsTrimmedOrFallsBackToTheDefault() {
		assertEquals("fallback", HWUtils.getMetadataString("missing", "fallback"));
		Bundle metaData = new Bundle();
		metaData.putString("store", "  google  ");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.valtavik.main").applicationInfo.metaData = metaData;
		// Values are trimmed, and missing keys give the default, whether or not a context is
		// passed.
		assertEquals("google", HWUtils.getMetadataString("store", "x"));
		assertEquals("google", HWUtils.getMetadataString(activity, "store", "x"));
		assertEquals("x", HWUtils.getMetadataString(activity, "missing", "x"));
	}
}

/*
 * Prints what the plug-in helpers return once MainActivity is set up under Robolectric. Nothing is
 * asserted, so the run passes whenever none of the calls throws.
 */
package com.valtavik.activities;

import com.valtavik.utils.AppInfo;
import com.valtavik.utils.HWUtils;
import com.valtavik.utils.ScreenInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The README's start: the host starts MainActivity, then this plays the game scripts' part with a
 * few plug-in calls and prints their results.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("version: " + AppInfo.getVersion() + " (code " + HWUtils.getBundleVersionCode() + ")");
		System.out.println("device: " + HWUtils.getFullDeviceInfo());
		System.out.println("language: " + HWUtils.getLanguage());
		System.out.println("window: " + Arrays.toString(ScreenInfo.getWindowSize()));
		System.out.println("price: " + HWUtils.formatPrice("EUR", 4.99));
		// Id 0 maps to the microphone permission type. The printed int is the state code, 0 before
		// any request.
		System.out.println("microphone permission state: " + activity.getPermissionManager().checkPermissionGranted(0));
		System.out.println("message sent to the game: " + HWUtils.UnitySendMessage("Game", "OnStarted", "ok"));
	}
}

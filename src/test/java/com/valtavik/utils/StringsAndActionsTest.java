/*
 * Exercises HWUtils' static helpers against a MainActivity built by Robolectric. Each test gets a
 * fresh, set-up activity from start and reads the helpers' effects back through Robolectric's
 * shadows of its clipboard, package manager and started intents. Messages for the game land in the
 * Unity stub's log under the tag Unity.
 */
package com.valtavik.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.valtavik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StringsAndActionsTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void stringsAndSettings() {
		// Robolectric's default locale is English, so all three lookups read en; an unknown name
		// gives null, not an exception.
		assertEquals("en", HWUtils.getLanguage());
		assertEquals("en", HWUtils.getLocalizedString("language_id"));
		assertEquals("en", HWUtils.getStringResource("language_id"));
		assertNull(HWUtils.getStringResource("no_such_string"));
		assertTrue(HWUtils.loadProjectSettings().contains("<ProjectSettings>"));
	}

	@Test
	public void unitySendMessageNeedsALiveActivity() {
		// The stub would log a null message as the word null, so the expected Game.OnResult()
		// shows that the null is passed on as empty text.
		assertTrue(HWUtils.UnitySendMessage("Game", "OnResult", null));
		assertEquals("Game.OnResult()", ShadowLog.getLogsForTag("Unity").get(0).msg);
		// Once the activity is destroyed the send returns false; clearing currentActivity then
		// covers the case with no activity at all.
		controller.pause().stop().destroy();
		assertFalse(HWUtils.UnitySendMessage("Game", "OnResult", "x"));
		UnityPlayer.currentActivity = null;
		assertFalse(HWUtils.UnitySendMessage("Game", "OnResult", "x"));
	}

	@Test
	public void systemActions() {
		HWUtils.copyToClipboard("code-42");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org"));
		// Nothing resolves the view intent yet; registering a browser for an intent with the same
		// action and Uri makes the check pass.
		assertFalse(HWUtils.canOpenUrl("https://example.org"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "org.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
		assertTrue(HWUtils.canOpenUrl("https://example.org"));

		HWUtils.openApplicationsListInSettings();
		assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		HWUtils.startUpdate(new File(activity.getCacheDir(), "update.apk").getPath());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		// The APK in the cache dir is handed over as a content URI of the ImageCacheProvider
		// authority under the path cache, not as a file URI.
		assertEquals("content://com.valtavik.main.ImageCacheProvider/cache/update.apk", install.getData().toString());

		long now = System.currentTimeMillis() / 1000;
		assertTrue(Math.abs(HWUtils.getUnixTimeStamp() - now) <= 1);

		HWUtils.finishActivity();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void formatPriceUsesTheCurrencyAndRejectsUnknownCodes() {
		// The US locale fixes where the symbol goes and which decimal point is used; a code with
		// no currency must throw IllegalArgumentException.
		Locale.setDefault(Locale.US);
		assertEquals("€1.99", HWUtils.formatPrice("EUR", 1.99));
		assertThrows(IllegalArgumentException.class, () -> HWUtils.formatPrice("XYZW", 1));
	}
}

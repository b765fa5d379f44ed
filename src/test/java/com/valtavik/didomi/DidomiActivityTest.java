/*
 * Checks how DidomiActivity ends, given the ready flag set on the shared Didomi instance before
 * each build. Not ready, it finishes at once with RESULT_CANCELED. Ready, it shows one notice
 * dialog and finishes with RESULT_OK once the positive button gives consent. Once destroyed it no
 * longer reacts to consent, and an instance rebuilt from saved state finishes at once.
 */
package com.valtavik.didomi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.didomi.sdk.Didomi;

@RunWith(RobolectricTestRunner.class)
public class DidomiActivityTest {

	@Test
	public void notReadyFinishesCanceled() {
		Didomi.getInstance().setReady(false);
		DidomiActivity activity = Robolectric.buildActivity(DidomiActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void noticeShowsOnceAndConsentFinishesOk() {
		Didomi.getInstance().setReady(true);
		ActivityController<DidomiActivity> controller = Robolectric.buildActivity(DidomiActivity.class).setup();
		// A pause and resume must not show the notice a second time.
		controller.pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());

	}

	@Test
	public void destroyedItNoLongerListensAndRecreatedItFinishes() {
		Didomi.getInstance().setReady(true);
		ActivityController<DidomiActivity> controller = Robolectric.buildActivity(DidomiActivity.class).setup();
		controller.pause().stop().destroy();
		// Consent given after destroy leaves the canceled result as it was.
		Didomi.getInstance().setUserAgreeToAll();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());

		DidomiActivity restored = Robolectric.buildActivity(DidomiActivity.class).setup(new Bundle()).get();
		assertTrue(restored.isFinishing());
	}
}

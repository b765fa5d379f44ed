/*
 * Sends PlayAgeSignalsManager.ageSignalsRequest against a preset outcome and parses the first
 * event its listener gets. A result outcome becomes a SUCCESS event tagged GOOGLE_PLAY. Exception
 * outcomes become ERROR with a code, CANCELLED, or a call to onFail, depending on their type.
 */
package com.valtavik.googleplay.agesignals;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valtavik.activities.MainActivity;
import com.valtavik.agesignals.AgeSignalsEventListenerAndroid;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;

import e5.a_2;
import e5.b_2;
import e5.e;

@RunWith(RobolectricTestRunner.class)
public class PlayAgeSignalsManagerTest {
	private final List<String> events = new ArrayList<>();
	private final List<String> failures = new ArrayList<>();

	/**
	 * Clears events but not failures, so failures gather across calls. It returns null when the
	 * listener got only a failure.
	 */
	private JSONObject request(Object outcome) throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		events.clear();
		b_2.setOutcome(outcome);
		new PlayAgeSignalsManager().ageSignalsRequest(new AgeSignalsEventListenerAndroid() {
			public void onEvent(String jsonEvent) { events.add(jsonEvent); }
			public void onFail(String errorMessage) { failures.add(errorMessage); }
		});
		shadowOf(Looper.getMainLooper()).idle();
		return events.isEmpty() ? null : new JSONObject(events.get(0));
	}

	@Test
	public void resultIsSentWithItsAgeFields() throws Exception {
		JSONObject event = request(new e(13, 15, "install-1", new Date(86400000L), 1));
		assertEquals("SUCCESS", event.getString("status"));
		assertEquals("GOOGLE_PLAY", event.getString("tag"));
		assertEquals(1, event.getInt("userStatus"));
		assertEquals(13, event.getInt("ageLower"));
		assertEquals(15, event.getInt("ageUpper"));
		// The approval date is sent as epoch milliseconds: one day past the epoch gives 86400000.
		assertEquals(86400000L, event.getLong("mostRecentApprovalDate"));
		assertEquals("install-1", event.getString("installID"));

		// A null date leaves the field out rather than writing null.
		assertFalse(request(new e(13, 15, "install-1", null, 1)).has("mostRecentApprovalDate"));
		JSONObject status3 = request(new e(13, 15, "install-1", new Date(), 3));
		assertEquals(3, status3.getInt("userStatus"));
		// With user status 3, no age range or install id is sent.
		assertFalse(status3.has("ageLower") || status3.has("installID"));
	}

	@Test
	public void failuresAndCancellation() throws Exception {
		// No outcome at all gives an ERROR event with code -1. An exception carrying a code passes
		// that code through, as -4 does here.
		JSONObject noStore = request(null);
		assertEquals("ERROR", noStore.getString("status"));
		assertEquals(-1, noStore.getInt("error"));
		assertEquals(-4, request(new a_2(-4)).getInt("error"));

		// An exception of an unhandled type sends no event and reaches onFail with its message.
		assertNull(request(new IllegalStateException("boom")));
		assertTrue(failures.get(0).contains("Incorrect exception type: boom"));

		// A cancellation gets its own CANCELLED status rather than ERROR.
		assertEquals("CANCELLED", request(new CancellationException()).getString("status"));
	}

	@Test
	public void nullCallbackMakesNoRequest() {
		Robolectric.buildActivity(MainActivity.class).setup();
		b_2.setOutcome(new e(1, 2, "x", null, 1));
		new PlayAgeSignalsManager().ageSignalsRequest(null);
		// The outcome was not taken, so it still answers the next request.
		new b_2().a(null).addOnSuccessListener(result -> events.add("taken"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("taken"), events);
	}
}

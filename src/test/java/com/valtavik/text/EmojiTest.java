/*
 * Checks Emoji before and after EmojiCompat loads. Before init, canRender is false, yet create
 * still returns nonzero, even for an empty string. init reports onInitialized once loading ends,
 * and a second init calls back at once with no wait.
 */
package com.valtavik.text;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.emoji2.text.EmojiCompat;

import com.valtavik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

	@Test
	public void emojiIsDrawnBeforeAndAfterInit() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(Emoji.canRender("\uD83D\uDE00"));
		assertNotEquals(0, Emoji.create("\uD83D\uDE00", 64));
		assertNotEquals(0, Emoji.create("", 32));

		String[] outcome = {null};
		Emoji.CompatInitCallbacks callbacks = new Emoji.CompatInitCallbacks() {
			@Override
			public void onInitialized() {
				outcome[0] = "initialized";
			}

			@Override
			public void onFailed() {
				outcome[0] = "failed";
			}
		};
		Emoji.init(callbacks);
		// Waits up to about 2 s, 100 rounds of 20 ms, idling so that a callback posted to the main
		// looper can run.
		for (int i = 0; i < 100 && outcome[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("initialized", outcome[0]);
		outcome[0] = null;
		Emoji.init(callbacks);
		assertEquals("initialized", outcome[0]);
		assertEquals(EmojiCompat.LOAD_STATE_SUCCEEDED, EmojiCompat.get().getLoadState());
		// After loading, plain text still reads false.
		assertFalse(Emoji.canRender("a"));
		assertNotEquals(0, Emoji.create("\uD83D\uDE00", 64));
	}
}

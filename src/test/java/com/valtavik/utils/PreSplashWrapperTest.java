/*
 * Checks that once MainActivity is set up, PreSplashWrapper reports a 16 by 16 splash with a
 * non-zero getPtr, and that ExternalResources gives null for an unknown drawable name.
 */
package com.valtavik.utils;

import static org.junit.Assert.*;

import com.valtavik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreSplashWrapperTest {

	@Test
	public void splashPixelsAreHandedOnByAddress() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		PreSplashWrapper splash = new PreSplashWrapper();
		assertEquals(16, splash.getWidth());
		assertEquals(16, splash.getHeight());
		assertNotEquals(0, splash.getPtr());
		assertNull(ExternalResources.getDrawable("no_such_splash"));
	}
}

/*
 * Walks the microphone permission through MainActivity's PermissionManager. The state reads 0
 * while the user can still be asked, 1 when denied and 2 when granted. Listeners hear a result
 * only through the activity's onRequestPermissionsResult carrying the request code the manager
 * used.
 */
package com.valtavik.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.valtavik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
	private static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};

	@Test
	public void microphoneIsAskedDeniedAndGrantedThroughMainActivity() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PermissionManager permissions = activity.getPermissionManager();
		List<Integer> states = new ArrayList<>();
		assertEquals(0, permissions.checkPermissionGranted(0));

		permissions.requestPermission(0, states::add);
		// Request code 1 is what a result must carry to reach a listener.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, MICROPHONE, new int[]{PackageManager.PERMISSION_DENIED});
		// The first denial still reads as undetermined; once asked, it is denied.
		assertEquals(List.of(0), states);
		assertEquals(1, permissions.checkPermissionGranted(0));

		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MICROPHONE[0], true);
		// Once the system says to show a rationale, the state reads 0 again, since the user can
		// still be asked.
		assertEquals(0, permissions.checkPermissionGranted(0));

		boolean[] granted = {false};
		permissions.requestPermission(MICROPHONE[0], new PermissionManager.PermissionListener() {
			@Override
			public void onSuccess(boolean state) {
				granted[0] = state;
			}
		});
		shadowOf(activity.getApplication()).grantPermissions(MICROPHONE);
		activity.onRequestPermissionsResult(2, MICROPHONE, new int[]{PackageManager.PERMISSION_GRANTED});
		// A result under request code 2 leaves the listener untouched. Code 1 delivers it, so a
		// request by permission name also uses code 1.
		assertFalse(granted[0]);
		activity.onRequestPermissionsResult(1, MICROPHONE, new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(granted[0]);
		assertEquals(2, permissions.checkPermissionGranted(0));

		permissions.requestPermission(0, states::add);
		// Once granted, the request answers 2 at once, with no result callback needed.
		assertEquals(List.of(0, 2), states);
	}

	@Test
	public void unknownPermissionIdsMapToNone() {
		// An id with no type maps to NONE rather than throwing, as 7 does.
		assertEquals(PermissionManager.PermissionType.NONE, PermissionManager.PermissionType.fromInt(7));
		assertEquals(PermissionManager.PermissionType.MICROPHONE, PermissionManager.PermissionType.fromInt(0));
	}
}

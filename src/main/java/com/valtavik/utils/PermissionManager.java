/*
 * Tracks runtime permission requests for one activity and reports each result as an integer state:
 * 0 undetermined, 1 denied, 2 granted. requestPermission queues the listener under the permission
 * name. It then answers at once if the permission is already granted, or asks the system with
 * request code 1. Queued listeners hear back only when the activity forwards its
 * onRequestPermissionsResult here, which notifies and clears them. A private SharedPreferences
 * file records which permissions have been asked, so a never-asked permission reads as
 * undetermined rather than denied.
 */
package com.valtavik.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager {
	private final Activity activity;
	/**
	 * Listeners waiting on each permission name; an entry is removed once it is answered.
	 */
	private final Map<String, List<IPermissionListener>> listenersByPermission;

	/**
	 * Only allowed permission types
	 */
	public enum PermissionType {
		NONE(-1, ""),
		MICROPHONE(0, Manifest.permission.RECORD_AUDIO);
		// Add more if permissions are used by game

		private final int id;
		private final String permissionName;

		PermissionType(int id, String permissionName) {
			this.id = id;
			this.permissionName = permissionName;
		}
		
		static String toPermissionString(PermissionType pt) {
			return pt.getPermissionString();
		}

		private int getId() { return this.id; }

		/**
		 * Unknown ids fall back to NONE, whose permission name is the empty string.
		 */
		static public PermissionType fromInt(int value) {
			for (PermissionType pt: PermissionType.values()) {
				if (pt.getId() == value) {
					return pt;
				}
			}
			return NONE;
		}

		private String getPermissionString() { return this.permissionName; }
	}
	
	private enum PermissionState {
		UNDETERMINED(0),
		DENIED(1),
		GRANTED(2);
		
		private final int value;
		
		PermissionState(int value) {
			this.value = value;
		}
		
		static int toValue(PermissionState ps) {
			return ps.getValue();
		}
		
		private int getValue() {
			return this.value;
		}
	}

	public PermissionManager(Activity activity) {
		this.activity = activity;
		this.listenersByPermission = new HashMap<>();
	}

	/**
	 * When the permission is not granted, a showable rationale reads as undetermined, and so does
	 * a permission never asked; every other refusal reads as denied.
	 */
	private int getPermissionState(@NonNull String permission) {
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			// If system allows to asks again, we must know state is not determined
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				return PermissionState.toValue(PermissionState.UNDETERMINED);
			}

			// Not asked yet, so the state is still undetermined
			if (isFirstRequest(activity, permission)) {
				return PermissionState.toValue(PermissionState.UNDETERMINED);
			}
			return PermissionState.toValue(PermissionState.DENIED);
		} else {
			return PermissionState.toValue(PermissionState.GRANTED);
		}
	}

	// Returns true until the permission has been asked once.
	private static boolean isFirstRequest(@NonNull Activity a, @NonNull String permission) {
		SharedPreferences sp = a.getSharedPreferences("preference_permission", Context.MODE_PRIVATE);
		// Defaults to true for a permission with no stored flag.
		return sp.getBoolean(permission, true);
	}

	/**
	 * Uses the runtime permission request added in API 23.
	 */
	@TargetApi(23)
	private void requestSystemPermission(@NonNull final String systemPermission, @NonNull final IPermissionListener listener) {
		if (ContextCompat.checkSelfPermission(activity, systemPermission) != PackageManager.PERMISSION_GRANTED) {
			/**
			 * onRequestPermissionsResult will be called after call ActivityCompat.requestPermissions
			 */
			String[] permissions = {systemPermission};
			// Every request uses request code 1, which onRequestPermissionsResult checks.
			ActivityCompat.requestPermissions(activity, permissions, 1);
		} else {
			Log.d("[PermissionManager] Permission \"" + systemPermission + "\" granted.");
			// Only the listener passed in is notified here, then the whole queue entry for the
			// permission is cleared.
			listener.onSuccess(PermissionState.toValue(PermissionState.GRANTED));
			listenersByPermission.remove(systemPermission);
		}
	}

	private static void markPermissionAsked(@NonNull Activity act, @NonNull String permission) {
		SharedPreferences sp = act.getSharedPreferences("preference_permission", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Storing false marks the permission as asked; apply writes asynchronously.
		editor.putBoolean(permission, false);
		editor.apply();
	}

	public int checkPermissionGranted(int permission) {
		return getPermissionState(PermissionType.toPermissionString(PermissionType.fromInt(permission)));
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions) {
		if (requestCode != 1) {
			return;
		}
		for (String systemPermission: permissions) {
			// The state is read before the asked flag is cleared, so a refusal on the very first
			// request reports undetermined rather than denied.
			final int state = getPermissionState(systemPermission);
			markPermissionAsked(activity, systemPermission);
			List<IPermissionListener> listeners = listenersByPermission.get(systemPermission);
			if (listeners == null) {
				continue;
			}
			for (IPermissionListener listener: listeners) {
				if (listener != null) {
					listener.onSuccess(state);
				}
			}
			// Cleared so a later request starts a fresh queue.
			listenersByPermission.remove(systemPermission);
		}
	}
	
	public void requestPermission(final int permission, @NonNull final IPermissionListener listener) {
		this.requestPermission(PermissionType.toPermissionString(PermissionType.fromInt(permission)), listener);
	}

	public void requestPermission(@NonNull final String systemPermission, @NonNull final IPermissionListener listener) {
		Log.d("[PermissionManager] Request permission: " + systemPermission);
		List<IPermissionListener> listenerList;
		// Repeated requests for the same permission append more listeners, and the next forwarded
		// result answers all of them.
		if (listenersByPermission.containsKey(systemPermission)) {
			listenerList = listenersByPermission.get(systemPermission);
		} else {
			listenerList = new ArrayList<>();
			listenersByPermission.put(systemPermission, listenerList);
		}
		listenerList.add(listener);
		requestSystemPermission(systemPermission, listener);
	}

	public interface IPermissionListener {
		void onSuccess(int state);
	}
	
	public abstract static class PermissionListener implements IPermissionListener {
		abstract public void onSuccess(boolean state);
		@Override
		public void onSuccess(int state) {
			// True only for the granted state (2); undetermined and denied both become false.
			onSuccess(state == PermissionState.toValue(PermissionState.GRANTED));
		}
	}
}

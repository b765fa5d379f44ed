/*
 * Extends the engine's player activity to keep a static reference to the live instance and to own
 * a PermissionManager made in onCreate. onDestroy clears the reference only while it still points
 * here, so a newer instance created before the old one is destroyed stays current. Permission
 * results reach the manager after the base class has seen them.
 */
package com.valtavik.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayerActivity;
import com.valtavik.utils.PermissionManager;

/**
 * The launcher activity: the engine's player activity, which keeps itself for current() and hands
 * the system's permission results to the PermissionManager that the game uses.
 */
public class MainActivity extends UnityPlayerActivity {
	private static MainActivity current;
	private PermissionManager permissionManager;

	public static MainActivity current() {
		return current;
	}

	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// current() is null before the first onCreate and after the current instance's onDestroy.
		current = this;
		permissionManager = new PermissionManager(this);
	}

	@Override
	protected void onDestroy() {
		if (current == this) current = null;
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Grant results are not passed on, only request code and permission names.
		permissionManager.onRequestPermissionsResult(requestCode, permissions);
	}
}

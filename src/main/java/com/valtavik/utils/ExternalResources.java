/*
 * Finds drawables and strings by name in the app's own resources, using the engine's current
 * activity as context, and turns a missing name into null rather than an exception.
 */
package com.valtavik.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

/**
 * Looks resources up by name in the package that holds them. A name that isn't there gives null.
 */
public class ExternalResources {

	public static String getPackage(Context context) {
		return context.getPackageName();
	}

	private static int getIdentifier(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource has that name and type.
		return context.getResources().getIdentifier(name, type, getPackage(context));
	}

	public static Drawable getDrawable(String name) {
		// The lookup needs the engine's current activity to be set.
		Context context = UnityPlayer.currentActivity;
		int id = getIdentifier(context, name, "drawable");
		// Checking for 0 first avoids a Resources.NotFoundException from the lookup.
		return id == 0 ? null : ContextCompat.getDrawable(context, id);
	}

	public static String getString(String name) {
		Context context = UnityPlayer.currentActivity;
		int id = getIdentifier(context, name, "string");
		// Same rule as getDrawable: id 0 means no such string.
		return id == 0 ? null : context.getString(id);
	}
}

/*
 * Stand-in for the Unity engine's player (the engine can't run here): it holds the current
 * activity and hands messages for the game's scripts to Android's log under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// The engine calls methodName on gameObject; this only logs it.
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}

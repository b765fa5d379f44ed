/*
 * Requests age signals from a client bound to the Unity activity's application context and reports
 * the outcome as a JSON string to an AgeSignalsEventListenerAndroid. Success, failure and
 * cancellation each go to their own static dispatcher, which tags the JSON with "GOOGLE_PLAY" and
 * a "status" of SUCCESS, ERROR or CANCELLED. Failures to build the JSON, and failures whose
 * exception is not an a_2, go to onFail instead of onEvent.
 */
package com.valtavik.googleplay.agesignals;

import com.valtavik.agesignals.AgeSignalsEventListenerAndroid;
import com.valtavik.utils.Log;
import com.unity3d.player.UnityPlayer;

import e5.a_2;
import e5.b_2;
import e5.c_2;
import e5.d_2;
import e5.e;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAgeSignalsManager {
    private final b_2 ageSignalsClient;

    public PlayAgeSignalsManager() {
        // Requires UnityPlayer.currentActivity to be non-null when the manager is constructed,
        // otherwise this line throws a NullPointerException.
        ageSignalsClient = c_2.a(UnityPlayer.currentActivity.getApplicationContext());
    }

    public void ageSignalsRequest(AgeSignalsEventListenerAndroid callback) {
        // A null callback drops the request entirely, since there would be nowhere to deliver the
        // result.
        if (callback == null) return;

        // The manager keeps no per-request state: each call builds a fresh request and captures
        // its own callback in the three listeners, so overlapping requests report independently.
        ageSignalsClient
                .a(d_2.a()
                        .a())
                .addOnSuccessListener(result -> dispatchSuccess(callback, result))
                .addOnFailureListener(exception -> dispatchFailure(callback, exception))
                .addOnCanceledListener(() -> dispatchCancelled(callback));
    }

    static private void dispatchSuccess(AgeSignalsEventListenerAndroid callback, e result) {
        try {
            JSONObject data = new JSONObject();
            data.put("tag", "GOOGLE_PLAY");
            // The value of f() is passed through as is; no code is translated here.
            data.put("userStatus", result.f());
            // Age details are only reported when the user status is not 3.
            if (!Objects.equals(result.f(), 3)) {
                data.put("ageLower", result.a());
                data.put("ageUpper", result.b());
                Date approvalDate = result.e();
                if (approvalDate != null) {
                    // Stored as epoch milliseconds from Date.getTime(); the key is left out
                    // entirely when there is no date.
                    data.put("mostRecentApprovalDate", approvalDate.getTime());
                }
                data.put("installID", result.d());
            }
            data.put("status", Status.SUCCESS.getValue());
            callback.onEvent(data.toString());
        } catch (JSONException e) {
            String error = String.format("[PlayAgeSignalsManager] Failed to build event data (success). Exception: %s", e.getMessage());
            Log.e(error);
            callback.onFail(error);
        }
    }

    static private void dispatchFailure(AgeSignalsEventListenerAndroid callback, Exception exception) {
        try {
            if (exception instanceof a_2) {
                // Only the numeric code from d() is forwarded under "error"; the exception message
                // is not included in the event.
                int code = ((a_2) exception).d();
                JSONObject data = new JSONObject();
                data.put("tag", "GOOGLE_PLAY");
                data.put("error", code);
                data.put("status", Status.ERROR.getValue());
                callback.onEvent(data.toString());
            } else {
                String error = String.format("[PlayAgeSignalsManager] Incorrect exception type: %s", exception.getMessage());
                Log.e(error);
                callback.onFail(error);
            }
        } catch (Exception e) {
            String error = String.format("[PlayAgeSignalsManager] Failed to build event data (failure). Exception: %s", e.getMessage());
            Log.e(error);
            callback.onFail(error);
        }
    }

    static private void dispatchCancelled(AgeSignalsEventListenerAndroid callback) {
        try {
            JSONObject data = new JSONObject();
            data.put("tag", "GOOGLE_PLAY");
            data.put("status", Status.CANCELLED.getValue());
            callback.onEvent(data.toString());
        } catch (Exception e) {
            String error = String.format("[PlayAgeSignalsManager] Failed to build event data (cancel). Exception: %s", e.getMessage());
            Log.e(error);
            callback.onFail(error);
        }
    }

    /**
     * Supplies the string written under "status"; each value equals its constant's name.
     */
    private enum Status {
        SUCCESS("SUCCESS"),
        ERROR("ERROR"),
        CANCELLED("CANCELLED");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

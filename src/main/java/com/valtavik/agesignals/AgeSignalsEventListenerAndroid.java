package com.valtavik.agesignals;

/**
 * Callback interface for Android-based age signals.
 */
public interface AgeSignalsEventListenerAndroid {
    /**
     * Called with the outcome of an age signals request (success, error or cancellation).
     *
     * @param jsonEvent A JSON-formatted string describing the age-signals response.
     */
    void onEvent(String jsonEvent);

    /**
     * Called when the event data for the request could not be built or the failure was of an unexpected type.
     *
     * @param errorMessage A message describing the failure.
     */
    void onFail(String errorMessage);
}

/*
 * Hosts the Didomi consent notice: it shows the notice once on first resume and finishes with
 * RESULT_OK as soon as consent changes, or finishes with no result set if the SDK is not ready.
 * The consent listener is added in onCreate and removed in onDestroy, so it is registered for
 * exactly the activity's lifetime.
 */
package com.valtavik.didomi;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavik.utils.Log;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.exceptions.DidomiNotReadyException;

public class DidomiActivity extends AppCompatActivity {
    private ConsentListener consentListener;
    /**
     * Needed because onResume runs on every return to the foreground, and without this flag the
     * notice would be shown again each time.
     */
    private boolean noticeShown = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Close when re-created from a saved state.
            finish();
        }

        // finish() above does not end onCreate, so the listener is still added in that case and is
        // removed again in onDestroy.
        Didomi didomi = Didomi.getInstance();
        consentListener = new ConsentListener();
        didomi.addEventListener(consentListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Didomi didomi = Didomi.getInstance();
        didomi.removeEventListener(consentListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try {
            if (!noticeShown) {
                Didomi.getInstance().showNotice(this);
                noticeShown = true;
            }
        } catch (DidomiNotReadyException e) {
            // Without a ready SDK there is nothing to show, so the activity closes and leaves its
            // default canceled result.
            Log.e("Error in didomi: " + e);
            finish();
        }
    }


    class ConsentListener extends EventListener
    {
        @Override
        public void consentChanged(@NonNull ConsentChangedEvent event) {
            // The result must be set before finish() for the caller to receive RESULT_OK.
            DidomiActivity.this.setResult(RESULT_OK);
            DidomiActivity.this.finish();
        }
    }

}

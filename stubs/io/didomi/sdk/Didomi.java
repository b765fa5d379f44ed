/*
 * Stand-in for the Didomi consent SDK (io.didomi.sdk), which needs its own service and
 * configuration. Plain: it shows the notice as a dialog with one button that gives consent.
 */
package io.didomi.sdk;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.exceptions.DidomiNotReadyException;

import java.util.ArrayList;
import java.util.List;

/**
 * Not ready until a test's own call to setReady readies it. The user's consent (the notice's
 * button, or a test's call to setUserAgreeToAll) reaches every listener as a ConsentChangedEvent.
 */
public class Didomi {
    private static final Didomi instance = new Didomi();
    private final List<EventListener> listeners = new ArrayList<>();
    private boolean ready;

    public static Didomi getInstance() {
        return instance;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void showNotice(FragmentActivity activity) throws DidomiNotReadyException {
        if (!ready) throw new DidomiNotReadyException();
        new AlertDialog.Builder(activity)
                .setMessage("We use your data to run and improve the game.")
                .setPositiveButton("Agree", (dialog, which) -> setUserAgreeToAll())
                .show();
    }

    /**
     * Always returns true and stores no consent, while the SDK saves the choice and returns
     * whether the consent status changed.
     */
    public boolean setUserAgreeToAll() {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.consentChanged(new ConsentChangedEvent());
        }
        return true;
    }
}

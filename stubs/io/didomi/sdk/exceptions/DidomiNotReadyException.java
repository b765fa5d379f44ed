/*
 * Stand-in for the Didomi consent SDK (io.didomi.sdk), which needs its own service and
 * configuration. Plain: it shows the notice as a dialog with one button that gives consent.
 */
package io.didomi.sdk.exceptions;

public class DidomiNotReadyException extends Exception {
    public DidomiNotReadyException() {
        super("Didomi is not ready");
    }
}

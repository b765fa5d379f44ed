/*
 * Stand-in for the Vungle ads SDK's base exception and error reasons, which are not served here.
 */
package com.vungle.ads;

import com.vungle.ads.internal.protos.Sdk;

public class SdkBaseException extends Exception {
    private final Sdk.SDKError.Reason reason;

    public SdkBaseException(Sdk.SDKError.Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Sdk.SDKError.Reason getReason() {
        return reason;
    }
}

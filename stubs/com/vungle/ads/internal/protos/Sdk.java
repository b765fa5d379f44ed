/*
 * Stand-in for the Vungle ads SDK's base exception and error reasons, which are not served here.
 */
package com.vungle.ads.internal.protos;

public final class Sdk {
    public static final class SDKError {
        /**
         * Only four reasons here, while the SDK's generated enum has many more.
         */
        public enum Reason {
            UNKNOWN_ERROR,
            INVALID_APP_ID,
            API_REQUEST_ERROR,
            AD_NOT_LOADED
        }
    }
}

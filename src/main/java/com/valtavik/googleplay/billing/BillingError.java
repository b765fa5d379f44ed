/*
 * Holds one error and renders it either as a single object or, through BillingJSON, as the only
 * entry of an errors array with empty products and purchases and restored false.
 */
package com.valtavik.googleplay.billing;

import com.valtavik.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error for the caller: the product it concerns (empty when none), a code and a message.
 */
public class BillingError {
    private final String productId;
    private final int code;
    private final String message;

    public BillingError(String productId, int code, String message) {
        this.productId = productId;
        this.code = code;
        this.message = message;
    }

    /**
     * Package-private: the request collectors put these objects into their errors arrays.
     */
    JSONObject toJSON() {
        JSONObject error = new JSONObject();
        try {
            // A null productId or message is left out, as JSONObject.put removes a key given null.
            error.put("productId", productId)
                    .put("code", code)
                    .put("message", message);
        } catch (JSONException e) {
            // The fields set before the failure are still returned; the result is never null.
            Log.e("[BillingError] toJSON: Failed to create JSON. Exception: " + e.getMessage());
        }
        return error;
    }

    public JSONObject toListJSON() {
        return BillingJSON.list(new JSONArray(), new JSONArray(), new JSONArray().put(toJSON()), false);
    }
}

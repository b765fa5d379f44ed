/*
 * Builds the result object shared by BillingError, BillingPurchase, RequestProducts and
 * RequestPurchases, so a listener parses one structure whatever it asked for.
 */
package com.valtavik.googleplay.billing;

import com.valtavik.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one JSON shape of every result a BillingListener gets:
 * {"products": [...], "purchases": [...], "errors": [...], "restored": false}.
 */
final class BillingJSON {

    static JSONObject list(JSONArray products, JSONArray purchases, JSONArray errors, boolean restored) {
        JSONObject list = new JSONObject();
        try {
            list.put("products", products)
                    .put("purchases", purchases)
                    .put("errors", errors)
                    .put("restored", restored);
        } catch (JSONException e) {
            // Fields put before the failure remain; the object returned is never null.
            Log.e("[BillingJSON] list: Failed to create JSON. Exception: " + e.getMessage());
        }
        return list;
    }
}

/*
 * Writes the event to the error log under TRLog, then sends it as a JSON object to the page's
 * postEvent function.
 */
package com.minolin.tapsdk.utils

import com.minolin.tapsdk.MinoLin
import org.json.JSONObject

/**
 * Logs an event and hands it to the SDK's service through the orchestrator page.
 */
internal object RemoteEventLogger {
    fun postEvent(level: Int, source: String, name: String, message: String, throwable: Throwable?) {
        // A null throwable prints as an empty string at the end.
        LogUtils.e("TRLog", "[$source] $name: $message ${throwable ?: ""}")
        val event = JSONObject()
            .put("level", level)
            .put("source", source)
            .put("name", name)
            .put("message", message)
            .put("exception", throwable?.toString())
        // With no orchestrator yet the event is only logged locally; a null throwable leaves the
        // exception key out, since JSONObject.put removes a key given null.
        MinoLin.orchestrator?.evaluateJavascript("postEvent($event)")
    }
}

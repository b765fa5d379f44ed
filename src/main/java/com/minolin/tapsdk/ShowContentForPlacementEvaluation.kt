/*
 * Checks that content can be shown for a placement tag and, if so, prepares the orchestrator and
 * shared MinoLin state, then asks orca through JavaScript to show that placement's content.
 */
package com.minolin.tapsdk

import android.app.Activity
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.storage.PlacementStorage
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.HashMap

internal class ShowContentForPlacementEvaluation(
    private val tag: String,
    private val errorCallback: TRErrorCallback,
    private val contentCallback: TRContentCallback,
    private val optionalParentActivity: Activity?,
    private val customParameters: HashMap<String, Any>?,
) {
    suspend fun run() {
        if (MinoLin.canShowContentForPlacement(tag, errorCallback)) {
            // With a null orchestrator nothing below runs, so the callbacks, activity reference
            // and currentPlacement keep their previous values.
            MinoLin.orchestrator?.apply {
                setContentCallback(contentCallback)
                setShowContentForPlacementErrorCallback(errorCallback)
                // A null activity clears any earlier reference instead of keeping it.
                MinoLin.activityWeakReference = optionalParentActivity?.let { WeakReference(it) }
                MinoLin.currentPlacement = PlacementStorage.getPlacementByTag(tag)
                // Null parameters become an empty string, so the script receives '' as its second
                // argument; otherwise the map is serialized to a JSON object string and then
                // escaped, so a tag like it's arrives as it\'s.
                val customParametersJson = customParameters?.let { JSONObject(it as Map<*, *>) } ?: ""
                evaluateJavascript(
                    "showContentForPlacement('${jsEscape(tag)}', '${jsEscape(customParametersJson.toString())}')"
                )
            }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private fun jsEscape(value: String): String =
        value.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
}

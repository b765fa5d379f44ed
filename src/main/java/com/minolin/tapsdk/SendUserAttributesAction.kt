/*
 * Sends user attributes to orca through the orchestrator's JavaScript bridge, or reports a
 * not-initialized error on the main thread when orca cannot respond.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SendUserAttributesAction(
    private val errorCallback: TRErrorCallback,
    private val escapedUserAttributesJson: String,
    private val clearPreviousAttributes: Boolean?,
) : () -> Unit {
    override fun invoke() {
        if (MinoLin.orcaCanRespond) {
            MinoLin.orchestrator?.apply {
                // The error callback is registered before the script runs; if orchestrator is
                // null, nothing is sent and no error is reported.
                setSendUserAttributesErrorCallback(errorCallback)
                // The JSON goes in verbatim between single quotes, and a null
                // clearPreviousAttributes renders as the literal null.
                evaluateJavascript(
                    "sendUserAttributes('$escapedUserAttributesJson', $clearPreviousAttributes)"
                )
            }
        } else {
            // Orca is not ready: report the error on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                SendUserAttributesErrorTask(errorCallback).run()
            }
        }
    }
}

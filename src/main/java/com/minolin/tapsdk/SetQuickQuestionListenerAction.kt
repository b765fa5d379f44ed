/*
 * Replaces the orchestrator's quick-question callback, then notifies it of availability; with no
 * orchestrator, both steps are skipped.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRQQDataCallback

internal class SetQuickQuestionListenerAction(private val quickQuestionListener: TRQQDataCallback): () -> Unit {
    override fun invoke() {
        MinoLin.orchestrator?.resetQQDataCallback(callback = quickQuestionListener)
        MinoLin.orchestrator?.notifyQQDataCallbackAvailability(callback = quickQuestionListener)
    }
}

/*
 * Replaces the orchestrator's reward callback, then notifies it of availability; both calls do
 * nothing when orchestrator is null.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRRewardCallback

internal class SetRewardListenerAction(private val rewardListener: TRRewardCallback): () -> Unit {
    override fun invoke() {
        MinoLin.orchestrator?.resetRewardCallback(callback = rewardListener)
        MinoLin.orchestrator?.notifyRewardCallbackAvailability(callback = rewardListener)
    }
}

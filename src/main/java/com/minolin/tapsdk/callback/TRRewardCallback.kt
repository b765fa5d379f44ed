/*
 * Single-method interface; TROrchestrator passes the page's JSON on unparsed.
 */
package com.minolin.tapsdk.callback

/**
 * Receives the rewards that the orchestrator grants, as the JSON it sends them in.
 */
fun interface TRRewardCallback {
    fun onMinoLinDidReceiveRewards(rewardsJson: String)
}

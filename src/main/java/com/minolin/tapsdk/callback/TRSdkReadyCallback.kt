/*
 * TROrchestrator calls it on the main thread when the page reports ready.
 */
package com.minolin.tapsdk.callback

fun interface TRSdkReadyCallback {
    fun onMinoLinSdkReady()
}

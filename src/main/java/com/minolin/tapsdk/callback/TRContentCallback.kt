/*
 * The orchestrator page reports these events, with the placement tag.
 */
package com.minolin.tapsdk.callback

interface TRContentCallback {
    fun onMinoLinDidShowContentForPlacement(placement: String)

    fun onMinoLinDidDismissContentForPlacement(placement: String)
}

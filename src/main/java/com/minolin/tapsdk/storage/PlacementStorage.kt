/*
 * The whole table is replaced each time the page sends a placement list; both methods lock the
 * object, so a lookup never sees a half-replaced table.
 */
package com.minolin.tapsdk.storage

import com.minolin.tapsdk.models.TRPlacement

/**
 * The placements the orchestrator reported. A tag it did not report is a placement with no error.
 */
internal object PlacementStorage {
    private val placements = HashMap<String, TRPlacement>()

    @Synchronized
    fun setPlacements(reported: List<TRPlacement>) {
        // Clearing first drops placements left out of the latest report; a duplicate tag keeps its
        // last entry.
        placements.clear()
        reported.forEach { placements[it.tag] = it }
    }

    @Synchronized
    fun getPlacementByTag(tag: String): TRPlacement = placements[tag] ?: TRPlacement(tag)
}

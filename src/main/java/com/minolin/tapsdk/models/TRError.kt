/*
 * Serializable so it decodes inside TRPlacement from the page's JSON.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

@Serializable
data class TRError(val code: Int, val description: String)

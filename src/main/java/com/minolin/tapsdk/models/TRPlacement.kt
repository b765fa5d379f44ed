package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

/**
 * A placement as the orchestrator reports it; an error blocks showing its content.
 */
@Serializable
data class TRPlacement(val tag: String, val error: TRError? = null)

package com.minolin.tapsdk

/**
 * Options of MinoLin.initialize: user attributes sent to the orchestrator once it can respond.
 */
class TapInitOptions @JvmOverloads constructor(
    var userAttributes: HashMap<String, Any>? = null,
    var clearPreviousAttributes: Boolean = false,
)

package com.minolin.tapsdk

/**
 * A hash and the algorithm that made it.
 */
internal data class SecurityHash(val algorithm: String, val value: String)

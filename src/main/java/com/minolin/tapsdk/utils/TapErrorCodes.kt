/*
 * errorMessage joins constant name and description, e.g. "NETWORK_ERROR: No internet connection".
 */
package com.minolin.tapsdk.utils

internal enum class TapErrorCodes(val code: Int, val description: String) {
    NOT_INITIALIZED(1, "The SDK is not initialized"),
    NETWORK_ERROR(2, "No internet connection"),
    MISSING_USER_IDENTIFIER(3, "No user identifier is set");

    fun errorMessage(): String = "$name: $description"
}

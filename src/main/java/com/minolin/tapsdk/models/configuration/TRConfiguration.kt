/*
 * Decoded with unknown keys ignored and invalid or missing values coerced to defaults, so a
 * configuration without width or height fills the whole screen even as a dialog.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * How content is presented. With webview it fills TRWebViewActivity, whose system navigation bar
 * hides when navigationBar.show is 0; as a dialog it takes width and height percent of the screen.
 */
@Serializable
data class TRConfiguration(
    val webview: JsonObject? = null,
    val navigationBar: NavigationBar? = null,
    val width: Int = 100,
    val height: Int = 100,
) {
    /**
     * show defaults to 1, so only an explicit 0 hides the bar.
     */
    @Serializable
    data class NavigationBar(val show: Int = 1)
}

package com.minolin.tapsdk

internal class PresentContentWithConfigurationTask {

    // Without a webview configuration the dialog is used, unless the navigation bar is explicitly hidden (show == 0).
    suspend fun run() = if (MinoLin.currentOfferConfiguration?.webview == null) {
        // A null configuration or navigation bar also counts as shown, because null != 0.
        val showBottomNavBar =
            MinoLin.currentOfferConfiguration?.navigationBar?.show != 0
        if (showBottomNavBar) MinoLin.startDialogActivity() else MinoLin.startTRWebViewActivity()
    } else {
        MinoLin.startTRWebViewActivity()
    }
}

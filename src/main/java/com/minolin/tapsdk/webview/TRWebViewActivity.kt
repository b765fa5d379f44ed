/*
 * Shared code for content screens: the full-screen activity, a configuration decoder, a builder
 * for the web view that adopts the page's opened window and closes its screen on dismissal, and
 * the dialog size calculation. Screens build the web view first, which binds the pending window
 * and registers the dismissal hook, then style or size their window.
 */
package com.minolin.tapsdk.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.WebView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.state.TRWebViewState
import kotlinx.serialization.json.Json

/**
 * Shows content full screen, as the configuration (extra "configuration") says, until it is
 * dismissed.
 */
class TRWebViewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val configuration = decodeConfiguration(intent.getStringExtra("configuration"))
        setContentView(contentWebView(this, dialog = false) { finish() })
        // Only an explicit 0 hides the bar; a missing extra or field keeps it.
        if (configuration?.navigationBar?.show == 0) {
            WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.navigationBars())
        }
    }
}

private val configurationJson = Json {
    ignoreUnknownKeys = true
    // coerceInputValues turns a null or invalid value for a defaulted field into its default, e.g.
    // "width": null gives 100.
    coerceInputValues = true
}

/**
 * A null extra gives null, not a default configuration.
 */
internal fun decodeConfiguration(json: String?): TRConfiguration? =
    json?.let { configurationJson.decodeFromString(TRConfiguration.serializer(), it) }

/**
 * The web view of a content screen: it takes the window that the orchestrator page opened, and
 * onDismissed runs when the content is dismissed.
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun contentWebView(context: Context, dialog: Boolean, onDismissed: () -> Unit): WebView {
    val webView = WebView(context)
    webView.settings.javaScriptEnabled = true
    // With a pending window, this view becomes its target and sendToTarget hands it to the page's
    // opened window.
    MinoLin.childWebViewMessage()?.let { message ->
        (message.obj as WebView.WebViewTransport).webView = webView
        message.sendToTarget()
    }
    // Clears the pending message so no later screen binds the same window.
    MinoLin.orchestrator?.setContentWebView(webView, dialog)
    // Replaces any earlier screen's hook, so only the newest screen closes on dismissed.
    MinoLin.setOrchestratorWebViewCallback { state -> if (state == TRWebViewState.dismissed) onDismissed() }
    return webView
}

/**
 * A dialog's width and height in pixels: the percentages of the configuration for the screen's
 * orientation, or of the other one when that is missing.
 */
internal fun Context.dialogSize(portrait: TRConfiguration?, landscape: TRConfiguration?): Pair<Int, Int> {
    val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The other orientation's configuration stands in when one is missing; with neither, the
    // defaults give 100 percent each way.
    val configuration = (if (isLandscape) landscape ?: portrait else portrait ?: landscape) ?: TRConfiguration()
    val metrics = resources.displayMetrics
    // Integer math truncates: 1080 px at 33 percent is 356.4, giving 356.
    return metrics.widthPixels * configuration.width / 100 to metrics.heightPixels * configuration.height / 100
}

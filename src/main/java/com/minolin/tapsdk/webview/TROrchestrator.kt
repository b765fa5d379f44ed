/*
 * Creating an instance marks the SDK initializing, sets up a hidden JavaScript web view that may
 * open windows, and loads the orchestrator page. Traffic then runs both ways: SDK calls become
 * script strings evaluated in the page on the main thread, and the page's calls into the
 * OrcaInterface bridge are moved to the main thread before reaching the app's listeners,
 * PlacementStorage or MinoLin. Listener fields are mutable so the SDK can swap them without
 * reloading the page. A window the page opens waits as a Message until a content screen's web view
 * claims it through setContentWebView, which clears it.
 */
package com.minolin.tapsdk.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.state.SdkStateHolder
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.storage.PlacementStorage
import com.minolin.tapsdk.utils.LogUtils
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Owns the hidden orchestrator web view ("orca"). Its page is loaded, with MinoLin.headers, from
 * the address in the app's manifest meta-data com.minolin.tapsdk.ORCHESTRATOR_URL. The page
 * reports to the SDK through the JavaScript interface "MinoLinSdk"; the SDK calls the page's
 * functions through evaluateJavascript. A window that the page opens is kept for the content
 * screen that shows it.
 */
@SuppressLint("SetJavaScriptEnabled")
internal class TROrchestrator(
    private val apiToken: String,
    userIdentifier: String,
    context: Context,
    private var presentationCallback: (String) -> Unit,
    private var rewardCallback: TRRewardCallback?,
    private var sdkReadyListener: TRSdkReadyCallback,
    private var errorListener: TRErrorCallback,
    private var quickQuestionListener: TRQQDataCallback?,
    private val hasUserAttributes: Boolean,
    private val sdkStateHolder: SdkStateHolder,
) {
    /**
     * Moves work to the main thread: WebView calls belong there, and bridge methods arrive on a
     * background thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built during construction, so the orchestrator is expected to be created on the main thread.
     */
    private val orcaWebView = WebView(context)
    /**
     * The web views that last claimed the page's window, one slot for full-screen content and one
     * for dialogs.
     */
    private var surveyWebView: WebView? = null
    private var dialogWebView: WebView? = null
    /**
     * The pending new-window message from onCreateWindow; null once a content screen has taken it.
     */
    private var webViewMessage: Message? = null
    /**
     * Set by contentWebView; only the newest content screen hears shown and dismissed.
     */
    private var webViewCallback: ((TRWebViewState) -> Unit)? = null
    private var contentCallback: TRContentCallback? = null
    /**
     * Each setter call replaces the stored listener, so only the most recent request hears its
     * outcome.
     */
    private var showContentForPlacementErrorCallback: TRErrorCallback? = null
    private var sendUserAttributesErrorCallback: TRErrorCallback? = null

    init {
        // Set before the page loads, so sdkReady can later move it to initialized.
        sdkStateHolder.setState(SdkState.initializing)
        orcaWebView.settings.javaScriptEnabled = true
        // Lets script open windows without a user gesture; with multiple windows on, window.open
        // reaches onCreateWindow instead of replacing the page.
        orcaWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        orcaWebView.settings.setSupportMultipleWindows(true)
        // The page reaches this bridge as window.MinoLinSdk.
        orcaWebView.addJavascriptInterface(OrcaInterface(), "MinoLinSdk")
        orcaWebView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // The window is not bound here; returning true commits to attaching a WebView to
                // resultMsg's transport and sending it, which contentWebView does later.
                webViewMessage = resultMsg
                return true
            }
        }
        // A missing meta-data bundle or a missing key both give null.
        val url = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.minolin.tapsdk.ORCHESTRATOR_URL")
        // Without an address nothing loads, so sdkReady never comes and the state stays
        // initializing.
        if (url == null) {
            LogUtils.e("TRLog", "No orchestrator address in the manifest.")
        } else {
            // MinoLin.headers go as extra HTTP headers on this page request.
            orcaWebView.loadUrl(url, MinoLin.headers)
        }
    }

    private fun onMain(block: () -> Unit) {
        // Runs at once on the main thread; otherwise posts, so calls from one background thread
        // keep their order.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * Swaps the app-wide listeners while the page stays loaded; content, placement-error and
     * attribute-error listeners are left as they are.
     */
    fun resetCallbacks(
        presentationCallback: (String) -> Unit,
        rewardCallback: TRRewardCallback?,
        sdkReadyListener: TRSdkReadyCallback,
        errorListener: TRErrorCallback,
        quickQuestionListener: TRQQDataCallback?,
    ) {
        this.presentationCallback = presentationCallback
        this.rewardCallback = rewardCallback
        this.sdkReadyListener = sdkReadyListener
        this.errorListener = errorListener
        this.quickQuestionListener = quickQuestionListener
    }

    fun resetRewardCallback(callback: TRRewardCallback?) {
        rewardCallback = callback
    }

    fun resetQQDataCallback(callback: TRQQDataCallback?) {
        quickQuestionListener = callback
    }

    /**
     * Only tells the page, e.g. null sends setRewardCallbackAvailable(false); storing the listener
     * is resetRewardCallback's job.
     */
    fun notifyRewardCallbackAvailability(callback: TRRewardCallback?) {
        evaluateJavascript("setRewardCallbackAvailable(${callback != null})")
    }

    fun notifyQQDataCallbackAvailability(callback: TRQQDataCallback?) {
        evaluateJavascript("setQuickQuestionCallbackAvailable(${callback != null})")
    }

    fun setContentCallback(callback: TRContentCallback?) {
        contentCallback = callback
    }

    fun setShowContentForPlacementErrorCallback(callback: TRErrorCallback) {
        showContentForPlacementErrorCallback = callback
    }

    fun setSendUserAttributesErrorCallback(callback: TRErrorCallback) {
        sendUserAttributesErrorCallback = callback
    }

    fun setWebViewCallback(callback: (TRWebViewState) -> Unit) {
        webViewCallback = callback
    }

    /**
     * The script's result is discarded.
     */
    fun evaluateJavascript(script: String) {
        onMain { orcaWebView.evaluateJavascript(script, null) }
    }

    /**
     * JSONObject.quote makes the token a quoted, escaped JavaScript string literal, so its
     * characters can't break the script.
     */
    fun sendSdkSecret() {
        evaluateJavascript("setSdkSecret(${JSONObject.quote(apiToken)})")
    }

    fun showContentForPlacement(
        tag: String,
        contentCallback: TRContentCallback?,
        customParameters: HashMap<String, Any>?,
        errorCallback: TRErrorCallback,
    ) {
        // Listeners are stored before the script runs, so the page's reply for this placement
        // finds them.
        setContentCallback(contentCallback)
        setShowContentForPlacementErrorCallback(errorCallback)
        // No parameters send an empty string, not an empty object; e.g. tag home with {level=3}
        // becomes showContentForPlacement("home", "{\"level\":3}").
        val customParametersJson = customParameters?.let { JSONObject(it as Map<*, *>) } ?: ""
        evaluateJavascript("showContentForPlacement(${JSONObject.quote(tag)}, ${JSONObject.quote(customParametersJson.toString())})")
    }

    /**
     * Null when no window is waiting or a screen already claimed it.
     */
    fun getWebViewMessage(): Message? = webViewMessage

    fun getOrcaWebView(): WebView = orcaWebView

    fun getDialogWebView(): WebView? = dialogWebView

    fun getSurveyWebView(): WebView? = surveyWebView

    /**
     * Keeps the web view of a content screen, which has taken the window that the page opened.
     */
    fun setContentWebView(webView: WebView, dialog: Boolean) {
        // Clearing the message keeps a second screen from binding the same window.
        if (dialog) dialogWebView = webView else surveyWebView = webView
        webViewMessage = null
    }

    /**
     * Inner so its methods reach the orchestrator's current listeners; each runs its body through
     * onMain.
     */
    private inner class OrcaInterface {
        @JavascriptInterface
        fun canRespond() = onMain {
            MinoLin.onOrcaCanRespond()
            if (hasUserAttributes) MinoLin.runManualInitialization()
        }

        @JavascriptInterface
        fun sdkReady() = onMain {
            // A failed initialization stays failed.
            if (sdkStateHolder.getState() == SdkState.initializing) sdkStateHolder.setState(SdkState.initialized)
            // The listener is told on every sdkReady, whatever state was set.
            sdkReadyListener.onMinoLinSdkReady()
        }

        @JavascriptInterface
        fun sdkError(code: Int, description: String) = onMain {
            // Goes to the app-wide listener, unlike the per-request placement and attribute errors
            // below.
            errorListener.onMinoLinDidError(TRError(code, description))
        }

        @JavascriptInterface
        fun placements(placementsJson: String) = onMain {
            // Unknown keys are ignored and a placement without error decodes with null; the list
            // replaces all stored placements.
            PlacementStorage.setPlacements(placementJson.decodeFromString<List<TRPlacement>>(placementsJson))
        }

        @JavascriptInterface
        fun presentContent(configurationJson: String) = onMain { presentationCallback(configurationJson) }

        @JavascriptInterface
        fun contentShown(placement: String) = onMain {
            contentCallback?.onMinoLinDidShowContentForPlacement(placement)
            // App listener first, then the screen's hook; on dismissed that hook closes the
            // screen.
            webViewCallback?.invoke(TRWebViewState.shown)
        }

        @JavascriptInterface
        fun contentDismissed(placement: String) = onMain {
            contentCallback?.onMinoLinDidDismissContentForPlacement(placement)
            webViewCallback?.invoke(TRWebViewState.dismissed)
        }

        @JavascriptInterface
        fun rewards(rewardsJson: String) = onMain { rewardCallback?.onMinoLinDidReceiveRewards(rewardsJson) }

        @JavascriptInterface
        fun quickQuestionData(dataJson: String) = onMain { quickQuestionListener?.onMinoLinDidReceiveQuickQuestionData(dataJson) }

        @JavascriptInterface
        fun showContentForPlacementError(code: Int, description: String) = onMain {
            // Reaches only the listener of the latest showContentForPlacement call.
            showContentForPlacementErrorCallback?.onMinoLinDidError(TRError(code, description))
        }

        @JavascriptInterface
        fun sendUserAttributesError(code: Int, description: String) = onMain {
            sendUserAttributesErrorCallback?.onMinoLinDidError(TRError(code, description))
        }
    }

    private companion object {
        /**
         * ignoreUnknownKeys lets the page send extra placement fields without decoding failing.
         */
        val placementJson = Json { ignoreUnknownKeys = true }
    }
}

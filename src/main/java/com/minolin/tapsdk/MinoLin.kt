/*
 * Serves as the single entry point of the SDK: it initializes it, passes later requests to a
 * TROrchestrator once that can respond, and shows content either as a dialog or in a web view
 * activity. `initialize` moves onto the main thread, where `initializeOnMainThread` stores the
 * user listeners, starts a timeout timer and registers lifecycle observers before `configure`
 * creates or rewires the orchestrator with internal listeners that wrap the user ones. The
 * orchestrator calls `presentationCallback` with a configuration JSON, and the decoded result
 * decides between `startDialogActivity` and `startTRWebViewActivity`. All state lives in mutable
 * fields of this object. Requests that need the orchestrator are queued by name through
 * `executeOrcaReadyTask` in `jobMap`, which is guarded by a lock on the object. `quitAndCleanup`
 * resets this state, so `initialize` has to run again before further use.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Message

import androidx.lifecycle.ProcessLifecycleOwner

import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.OfferEventConfiguration
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.receiver.ScreenONReceiver
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.state.SdkStateHolder
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.storage.PlacementStorage
import com.minolin.tapsdk.utils.ConnectionUtils
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapErrorCodes
import com.minolin.tapsdk.webview.TRDialogActivity
import com.minolin.tapsdk.webview.TRDialogNonActivity
import com.minolin.tapsdk.webview.TROrchestrator
import com.minolin.tapsdk.webview.TRWebViewActivity

import java.lang.ref.WeakReference
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import org.json.JSONObject

object MinoLin {

    /**
     * Raw JSON from the last `presentationCallback`, passed unchanged to TRWebViewActivity;
     * `quitAndCleanup` empties it.
     */
    private var configurationString: String = ""
    /**
     * The orientation configurations are set only when the decoded configuration has no webview
     * part. If either one is non-null, content is shown as a dialog instead of the web view
     * activity.
     */
    private var portraitConfiguration: TRConfiguration? = null
    private var landscapeConfiguration: TRConfiguration? = null

    /**
     * One instance is registered during initialization and the same instance is unregistered in
     * `quitAndCleanup`; a new instance there would not match the registered one.
     */
    private val lifecycleObserver = TRAppLifecycleObserver()

    // region Internal Properties

    internal var application: Context? = null
    /**
     * Built once by `configure`. Later `configure` calls only reset its callbacks, and
     * `quitAndCleanup` sets it to null.
     */
    internal var orchestrator: TROrchestrator? = null
    /**
     * Holds the dialog shown inside a host activity; the lambda given to the dialog sets this
     * field back to null.
     */
    internal var trDialogNonActivity: TRDialogNonActivity? = null
    /**
     * An empty string means no identifier is set, and `sendUserAttributes` rejects calls while it
     * is empty.
     */
    internal var userIdentifier: String = ""
    internal var securityHashes: Map<String, SecurityHash> = mutableMapOf()
    internal var currentOfferConfiguration: TRConfiguration? = null
    internal var currentPlacement: TRPlacement? = null
    /**
     * Weak, so the SDK does not keep the host activity reachable. `showContentForPlacement`
     * overwrites it on every call, with null when no parent activity is given.
     */
    internal var activityWeakReference: WeakReference<Activity>? = null
    internal var initOptions: TapInitOptions? = null
    /**
     * Set by `onOrcaCanRespond`, and cleared by an initialization failure or `quitAndCleanup`.
     * Queued tasks and content display poll this flag before they talk to the orchestrator.
     */
    internal var orcaCanRespond: Boolean = false

    /**
     * Processes the flow of the state machine for the SDK.
     */
    internal val sdkStateHolder: SdkStateHolder = SdkStateHolder()

    /**
     * `ignoreUnknownKeys` lets extra server fields through. `coerceInputValues` replaces nulls or
     * unknown enum values for non-null properties with their defaults. `isLenient` accepts relaxed
     * JSON such as unquoted strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }
    /**
     * Holds the API token and user identifier headers; `configure` and `setUserIdentifier`
     * overwrite them.
     */
    internal val headers = HashMap<String, String>()
    /**
     * At most one job per task name; it is read and written only inside `synchronized` blocks on
     * this object.
     */
    internal val jobMap = HashMap<String, Job>()

    // endregion

    // region State machine

    private var initializationResponseReceived = false
    /**
     * Timer started by `startTimerTask`; it is cancelled as soon as the first ready or error
     * response arrives.
     */
    private var initializationTimerJob: Job? = null

    // endregion

    // region SDK Initialization Listeners

    private var userErrorListener: TRErrorCallback =
        TRErrorCallback {}

    /**
     * The user listeners default to no-ops and are replaced on every `initializeOnMainThread`
     * call.
     */
    private var userSdkReadyListener = TRSdkReadyCallback {}

    /**
     * Handed to the orchestrator as its error listener and also called by the timeout timer. Only
     * the first response after an `initialize` call marks initialization as failed, clears
     * `orcaCanRespond` and stops the timer; later errors are only forwarded. The user callback
     * runs on the main thread, and anything it throws is caught and sent to RemoteEventLogger
     * instead of reaching the caller.
     */
    private val internalErrorListener: TRErrorCallback =
        TRErrorCallback { responseCode ->
            if (!initializationResponseReceived) {
                initializationResponseReceived = true
                sdkStateHolder.setState(SdkState.initialization_failed)
                orcaCanRespond = false
                initializationTimerJob?.cancel()
            }
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    userErrorListener.onMinoLinDidError(responseCode)
                } catch (e: Throwable) {
                    RemoteEventLogger.postEvent(
                        4,
                        "sdk",
                        "MinoLin.onMinoLinDidError",
                        "userErrorCallback failed. error: " + responseCode.code + " internal state: " + sdkStateHolder.getState(),
                        e
                    )
                }
            }
        }

    /**
     * Only the first response after an `initialize` call is forwarded, so duplicate ready signals
     * are dropped. Unlike the error listener, it leaves the SDK state unchanged.
     */
    private val internalSdkReadyListener = TRSdkReadyCallback {
        if (!initializationResponseReceived) {
            initializationResponseReceived = true
            initializationTimerJob?.cancel()
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    userSdkReadyListener.onMinoLinSdkReady()
                } catch (e: Throwable) {
                    RemoteEventLogger.postEvent(
                        4,
                        "sdk",
                        "MinoLin.onMinoLinSdkReady",
                        "userSdkReadyCallback failed. internal state: " + sdkStateHolder.getState(),
                        e
                    )
                }
            }
        }
    }

    // endregion

    // region Helper Methods

    private fun activityIsValid(): Boolean {
        // The field is copied to a local so it can be smart-cast. The result is true only when a
        // reference exists, its activity has not been collected and that activity is not
        // destroyed.
        val weakRef = activityWeakReference
        return if (weakRef != null) {
            val checkedActivity: Activity? = weakRef.get()
            checkedActivity != null && !checkedActivity.isDestroyed
        } else {
            false
        }
    }

    /**
     * The headers are overwritten on every call. A new orchestrator receives the token and
     * identifier only when none exists yet; an existing one keeps the values it was built with,
     * and only its callbacks are replaced.
     */
    private fun configure(
        apiToken: String,
        userIdentifier: String,
        applicationContext: Context,
        rewardListener: TRRewardCallback? = null,
        errorListener: TRErrorCallback,
        sdkReadyListener: TRSdkReadyCallback,
        quickQuestionListener: TRQQDataCallback? = null
    ) {
        headers["X-Api-Token"] = apiToken
        headers["X-User-Identifier"] = userIdentifier

        if (orchestrator == null) {
            // `initOptions` is already stored by `initializeOnMainThread` before `configure` runs,
            // so this check sees the options of the current call.
            val hasUserAttributes = initOptions?.userAttributes != null
            orchestrator = TROrchestrator(
                apiToken,
                userIdentifier,
                applicationContext,
                { configuration -> presentationCallback(configuration) },
                rewardListener,
                sdkReadyListener,
                errorListener = errorListener,
                quickQuestionListener = quickQuestionListener,
                hasUserAttributes = hasUserAttributes,
                sdkStateHolder = sdkStateHolder
            )

        } else {

            orchestrator!!.resetCallbacks(
                { configuration -> presentationCallback(configuration) },
                rewardListener,
                sdkReadyListener,
                errorListener = errorListener,
                quickQuestionListener = quickQuestionListener
            )

        }
    }

    /**
     * Runs the task once the SDK has initialized and the orchestrator can respond,
     * replacing any still running job with the same name.
     */
    private fun executeOrcaReadyTask(jobName: String, orcaReadyTask: () -> Unit) {
        // Locks on the object so that replacing a job here and the job's own removal at its end
        // cannot interleave.
        synchronized(this) {

            var job: Job? = jobMap[jobName]

            // An earlier job under the same name is cancelled if it is still running and is
            // removed in any case, so only the newest task per name runs.
            if (job != null) {
                if (job.isActive) {
                    job.cancel()
                    LogUtils.internal(
                        "TRLog",
                        "job: [$job] -> $jobName was cancelled; replaced by new job. orcaCanRespond: $orcaCanRespond"
                    )
                }
                jobMap.remove(jobName)
            }

            // Runs on IO and waits up to 20 s for initialization to finish, then up to 20 s more
            // for the orchestrator. The task then runs on the main thread whether or not those
            // waits ran out.
            job = CoroutineScope(Dispatchers.IO).launch {
                waitWhileInitializing()
                waitUntilOrcaCanRespond()
                withContext(Dispatchers.Main) {
                    orcaReadyTask()
                }
                // Removes the entry only if it still refers to this job, so a newer job stored
                // under the same name is kept.
                synchronized(this@MinoLin) {
                    if (jobMap[jobName] == job) {
                        jobMap.remove(jobName)
                    }
                }
            }
            // Stored before the outer lock is released; the job's cleanup takes the same lock, so
            // its check runs only after this entry exists.
            jobMap[jobName] = job

            LogUtils.internal(
                "TRLog",
                "running job:[$job] -> $jobName orcaCanRespond: $orcaCanRespond"
            )
        }
    }

    // endregion

    // region Internal SDK methods

    internal fun initializeOnMainThread(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardListener: TRRewardCallback? = null,
        errorListener: TRErrorCallback,
        sdkReadyListener: TRSdkReadyCallback,
        quickQuestionListener: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null
    ) {
        // Resetting the flag lets the first ready or error response to this call reach the new
        // user listeners. The timer is started before the state is inspected.
        initializationResponseReceived = false
        this.initOptions = initOptions
        this.userIdentifier = userIdentifier
        userErrorListener = errorListener
        userSdkReadyListener = sdkReadyListener
        startTimerTask()

        // An initialized SDK only rewires the reward and quick question callbacks and reports
        // ready at once. While initializing, nothing is started, and the run already in progress
        // answers. Any other state registers the screen receiver and the lifecycle observers. Each
        // registration sits in its own try, so a failing cast or call is only logged.
        when (sdkStateHolder.getState()) {
            SdkState.initialized -> {
                LogUtils.internal("TRLog", "Already initialized.")
                orchestrator?.resetRewardCallback(rewardListener)
                orchestrator?.notifyRewardCallbackAvailability(rewardListener)
                orchestrator?.resetQQDataCallback(quickQuestionListener)
                orchestrator?.notifyQQDataCallbackAvailability(quickQuestionListener)
                // Because the flag was just reset, this direct call forwards readiness to the new
                // user listener. The timer is cancelled here as well as inside the listener.
                internalSdkReadyListener.onMinoLinSdkReady()
                initializationTimerJob?.cancel()
            }
            SdkState.initializing -> {
                LogUtils.internal("TRLog", "Initialization already in progress..")
            }
            else -> {
                LogUtils.internal("TRLog", "Initializing MinoLin SDK..")
                ScreenONReceiver.register(context)
                try {
                    (context.applicationContext as Application).registerActivityLifecycleCallbacks(
                        lifecycleObserver
                    )
                    (context.applicationContext as Application).registerComponentCallbacks(lifecycleObserver)
                } catch (e: Exception) {
                    LogUtils.internal(
                        "TRLog",
                        "Could not register ActivityLifecycleCallbacks: $e"
                    )
                }
                try {
                    ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
                } catch (e: Exception) {
                    LogUtils.internal(
                        "TRLog",
                        "Could not addObserver to ProcessLifecycleOwner: $e"
                    )
                }
            }
        }

        // Runs in all three state branches and always with the internal listeners, so every
        // orchestrator response passes through the bookkeeping above.
        configure(
            apiToken,
            userIdentifier,
            context.applicationContext,
            rewardListener,
            internalErrorListener,
            internalSdkReadyListener,
            quickQuestionListener
        )

    }

    /**
     * Runs on the main thread because it starts activities or attaches a dialog.
     */
    private fun presentContentWithConfiguration() {
        CoroutineScope(Dispatchers.Main).launch {
            // Orientation specific configurations are shown as a dialog, everything else in the web view activity
            if (portraitConfiguration != null || landscapeConfiguration != null) {
                startDialogActivity()
            } else {
                startTRWebViewActivity()
            }
        }
    }

    /**
     * The earlier orientation configurations are cleared first, so stale ones cannot force a
     * dialog. When the decoded configuration has a webview part, it goes to the web view activity.
     * Otherwise the same string is decoded again as OfferEventConfiguration, so a payload with a
     * portrait section and no webview leads to a dialog. A string that fails to decode throws
     * before anything is shown.
     */
    private fun presentationCallback(configuration: String) {
        portraitConfiguration = null
        landscapeConfiguration = null

        this.configurationString = configuration

        currentOfferConfiguration = json.decodeFromString(TRConfiguration.serializer(), configuration)

        val orientationConfig: OfferEventConfiguration? = if (currentOfferConfiguration?.webview == null) {
            json.decodeFromString(OfferEventConfiguration.serializer(), this.configurationString)
        } else {
            null
        }

        orientationConfig?.let { config ->
            if (config.portrait != null) {
                portraitConfiguration = config.portrait
            }
            if (config.landscape != null) {
                landscapeConfiguration = config.landscape
            }
        }

        presentContentWithConfiguration()

    }

    /**
     * Queued under a fixed name, so when calls come before the orchestrator is ready only the last
     * listener is applied. Null is passed through both to the reset and to the availability
     * notice.
     */
    internal fun setQuickQuestionListener(quickQuestionListener: TRQQDataCallback? = null) {
        executeOrcaReadyTask("setQuickQuestionListener") {
            orchestrator?.resetQQDataCallback(quickQuestionListener)
            orchestrator?.notifyQQDataCallbackAvailability(quickQuestionListener)
        }
    }

    /**
     * Uses the same replace-by-name queueing as the quick question listener: only the last reward
     * listener set before readiness is applied.
     */
    internal fun setRewardListener(rewardListener: TRRewardCallback? = null) {
        executeOrcaReadyTask("setRewardListener") {
            orchestrator?.resetRewardCallback(rewardListener)
            orchestrator?.notifyRewardCallbackAvailability(rewardListener)
        }
    }

    /***
     * Shows the dialog inside the current activity if it is still valid, otherwise starts TRDialogActivity.
     */
    internal fun startDialogActivity() {
        // The dialog is attached to the host activity only while that activity is valid. Otherwise
        // TRDialogActivity is started with each non-null orientation configuration re-encoded as a
        // JSON extra; a null configuration adds no extra.
        if (activityIsValid()) {
            val activity = activityWeakReference?.get()
            activity?.let {
                trDialogNonActivity =
                    TRDialogNonActivity { trDialogNonActivity = null }.also { dialog ->
                        dialog.startFauxActivity(
                            it,
                            portraitConfiguration,
                            landscapeConfiguration
                        )
                    }
            }
        } else {
            Intent(application, TRDialogActivity::class.java).apply {
                portraitConfiguration?.let { config ->
                    val json = json.encodeToString(TRConfiguration.serializer(), config)
                    putExtra("portraitConfiguration", json)
                }
                landscapeConfiguration?.let { config ->
                    val json = json.encodeToString(TRConfiguration.serializer(), config)
                    putExtra("landscapeConfiguration", json)
                }
                // `FLAG_ACTIVITY_NEW_TASK` is needed because the activity is started from the
                // application context rather than from an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application?.startActivity(this)
            }

        }
    }

    /**
     * Passes the raw configuration string unchanged and, like the dialog activity, needs a new
     * task because it starts from the application context.
     */
    internal fun startTRWebViewActivity() {
        Intent(application, TRWebViewActivity::class.java).apply {
            putExtra("configuration", configurationString)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application?.startActivity(this)
        }
    }

    /**
     * Cancels any earlier timer so only one runs. It waits while the state is initializing, up to
     * 20 s, and returns at once if the state is not initializing at that moment. If no ready or
     * error response has arrived by then, NOT_INITIALIZED goes through the internal error
     * listener, which marks initialization as failed.
     */
    private fun startTimerTask() {
        initializationTimerJob?.cancel()
        initializationTimerJob = CoroutineScope(Dispatchers.Main).launch {
            waitWhileInitializing()
            if (!initializationResponseReceived) {
                TapErrorCodes.NOT_INITIALIZED.let { errCode ->
                    internalErrorListener.onMinoLinDidError(
                        TRError(
                            errCode.code,
                            errCode.errorMessage()
                        )
                    )
                }
            }
        }

    }

    internal suspend fun waitUntilOrcaCanRespond() {
        // Online status is read once, before the loop. When the device is offline the method
        // returns at once, and it is treated as online when no application is stored.
        val isOnline = application?.let { ConnectionUtils.isOnline(it) } ?: true
        // Polls every 100 ms, so 20000 ms allows at most 200 checks. After a timeout the method
        // returns without an error and callers continue anyway.
        var millisToWait = 20000
        while (millisToWait > 0 && !orcaCanRespond && isOnline) {
            delay(100)
            millisToWait -= 100
        }
        LogUtils.internal(
            "TRLog",
            "orcaCanRespond: $orcaCanRespond. $millisToWait millis was remaining to wait."
        )
    }

    internal suspend fun waitWhileInitializing() {
        // The same 100 ms polling with a 20000 ms limit, ending as soon as the state leaves
        // initializing.
        var millisToWait = 20000
        while (millisToWait > 0 && sdkStateHolder.getState() == SdkState.initializing) {
            delay(100)
            millisToWait -= 100
        }
        LogUtils.internal(
            "TRLog",
            "initialized: $millisToWait millis was remaining to wait."
        )
    }

    /**
     * Only the not_started_yet and initialization_failed states count as not initialized, so calls
     * during initializing go on to the network and placement checks. Errors are reported
     * synchronously on the caller's thread, and the Boolean tells the caller whether to continue.
     */
    fun canShowContentForPlacement(tag: String, errorCallback: TRErrorCallback): Boolean {
        if (sdkStateHolder.getState() != SdkState.not_started_yet && sdkStateHolder.getState() != SdkState.initialization_failed) {
            application?.let {
                // The network check is skipped when no application context is stored.
                if (!ConnectionUtils.isOnline(it)) {
                    TapErrorCodes.NETWORK_ERROR.let { errCode ->
                        errorCallback.onMinoLinDidError(
                            TRError(
                                errCode.code,
                                errCode.errorMessage()
                            )
                        )
                        LogUtils.e(
                            "TRLog",
                            "canShowContentForPlacement: No internet connection"
                        )
                    }
                    return false
                }
            }

            // A placement carrying an error blocks display and passes that error straight to the
            // caller.
            val placement: TRPlacement = PlacementStorage.getPlacementByTag(tag)
            placement.error?.let {
                errorCallback.onMinoLinDidError(it)
                LogUtils.e("TRLog", "canShowContentForPlacement: ${placement.error}")
                return false
            }
            return true
        }

        // The current state is appended to the message, for example ending in " ->
        // [initialization_failed]".
        TapErrorCodes.NOT_INITIALIZED.let { errCode ->
            errorCallback.onMinoLinDidError(
                TRError(
                    errCode.code,
                    errCode.errorMessage() + " -> [" + sdkStateHolder.getState() + "]"
                )
            )
            LogUtils.e(
                "TRLog",
                "canShowContentForPlacement: SDK Not Initialized -> [" + sdkStateHolder.getState() + "]"
            )
        }
        return false
    }

    /**
     * Returns null when there is no orchestrator.
     */
    internal fun childWebViewMessage(): Message? {
        return orchestrator?.getWebViewMessage()
    }

    internal fun isInitializing(): Boolean {
        return sdkStateHolder.getState() == SdkState.initializing
    }

    fun isReady(): Boolean {
        return sdkStateHolder.getState() == SdkState.initialized
    }

    /**
     * The SDK secret is sent only when the flag goes from false to true. Repeated calls do not
     * resend it until a failure or `quitAndCleanup` clears the flag.
     */
    internal fun onOrcaCanRespond() {
        if (!orcaCanRespond) orchestrator?.sendSdkSecret()
        orcaCanRespond = true
    }

    /**
     * The orchestrator's web views are destroyed before it is dropped. Setting the state to
     * not_started_yet makes the next `initialize` take the registration branch again.
     * `application` is cleared last because unregistering the observer needs it.
     */
    fun quitAndCleanup() {
        orchestrator?.getDialogWebView()?.destroy()
        orchestrator?.getSurveyWebView()?.destroy()
        orchestrator?.getOrcaWebView()?.destroy()
        orchestrator = null
        sdkStateHolder.setState(SdkState.not_started_yet)
        initOptions = null
        currentPlacement = null
        currentOfferConfiguration = null
        configurationString = ""
        portraitConfiguration = null
        landscapeConfiguration = null
        orcaCanRespond = false
        userIdentifier = ""
        activityWeakReference = null
        application?.let {
            try {
                (it.applicationContext as Application).unregisterActivityLifecycleCallbacks(
                    lifecycleObserver
                )
                (it.applicationContext as Application).unregisterComponentCallbacks(lifecycleObserver)
            } catch (e: Exception) {
                LogUtils.internal(
                    "TRLog",
                    "Could not unregister lifecycleObserver: $e"
                )
            }
        }
        try {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        } catch (e: Exception) {
            LogUtils.internal(
                "TRLog",
                "Could not remove ProcessLifecycleOwner: $e"
            )
        }
        application = null
    }

    /***
     * Sends the user attributes of the init options to the orchestrator.
     */
    internal fun runManualInitialization() {
        // Does nothing without user attributes. `clearPreviousAttributes` defaults to false when
        // it is not given.
        if (initOptions?.userAttributes != null) {
            val attributesJson = JSONObject(initOptions?.userAttributes as Map<*, *>)
            // The JSON is placed inside a single-quoted script string, so backslashes and quotes
            // are escaped: {"a":"it's \"me\""} becomes {"a":"it\'s \\"me\\""}.
            val escapedJson = attributesJson.toString().replace("\\", "\\\\").replace("'", "\\'")
            LogUtils.internal("TRLog", "Sending user attributes: $attributesJson")
            orchestrator?.evaluateJavascript(
                "sendUserAttributes('$escapedJson', ${initOptions?.clearPreviousAttributes ?: false})"
            )
        }
    }

    /***
     * Returns the current state of the SDK.
     */
    internal fun sdkState(): SdkState {
        return sdkStateHolder.getState()
    }

    /**
     * Does nothing while no orchestrator exists.
     */
    internal fun setOrchestratorWebViewCallback(webViewCallback: (TRWebViewState) -> Unit) {
        orchestrator?.setWebViewCallback(webViewCallback)

    }

    // endregion

    // region Public SDK methods

    fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null
    ) {
        // Forwards to the Context overload.
        initialize(
            apiToken,
            userIdentifier,
            activity as Context,
            rewardCallback,
            errorCallback,
            sdkReadyCallback,
            qqDataCallback,
            initOptions
        )
    }

    fun initialize(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null
    ) {
        // Stored before the thread check, so `application` is set even while initialization is
        // still waiting to run on the main thread.
        MinoLin.application = context.applicationContext

        // On the main thread, initialization runs synchronously; from any other thread it is
        // posted to the main thread and this call returns before it has run.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            initializeOnMainThread(
                apiToken,
                userIdentifier,
                context.applicationContext,
                rewardCallback,
                errorCallback,
                sdkReadyCallback,
                qqDataCallback,
                initOptions
            )
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                initializeOnMainThread(
                    apiToken,
                    userIdentifier,
                    context,
                    rewardCallback,
                    errorCallback,
                    sdkReadyCallback,
                    qqDataCallback,
                    initOptions
                )
            }
        }
    }

    /**
     * The identifier check and the JSON escaping happen synchronously. Sending is queued until the
     * orchestrator can respond, and an orchestrator still missing at that point is reported as
     * NOT_INITIALIZED. Because the job name is fixed, a second call made before the first has run
     * replaces it, and only the later attributes are sent.
     */
    fun sendUserAttributes(
        userAttributes: HashMap<String, Any>,
        clearPreviousAttributes: Boolean? = false,
        errorCallback: TRErrorCallback
    ) {
        val attributesJson = JSONObject(userAttributes)

        if (userIdentifier.isEmpty()) {
            TapErrorCodes.MISSING_USER_IDENTIFIER.let { errorCode ->
                LogUtils.e(
                    "TRLog",
                    errorCode.errorMessage()
                )
                errorCallback.onMinoLinDidError(
                    TRError(
                        errorCode.code,
                        errorCode.errorMessage()
                    )
                )
                return
            }
        }

        // Escaped the same way as in `runManualInitialization`, because the JSON is placed inside
        // a single-quoted script string.
        val escapedJson = attributesJson.toString().replace("\\", "\\\\").replace("'", "\\'")

        LogUtils.internal("TRLog", "Sending user attributes: $escapedJson")

        executeOrcaReadyTask("sendUserAttributes") {
            val currentOrchestrator = orchestrator
            if (currentOrchestrator == null) {
                TapErrorCodes.NOT_INITIALIZED.let { errorCode ->
                    errorCallback.onMinoLinDidError(
                        TRError(
                            errorCode.code,
                            errorCode.errorMessage()
                        )
                    )
                }
            } else {
                // The error callback is registered before the script is evaluated, so the
                // orchestrator can report failures of this send to it.
                currentOrchestrator.setSendUserAttributesErrorCallback(errorCallback)
                currentOrchestrator.evaluateJavascript(
                    "sendUserAttributes('$escapedJson', ${clearPreviousAttributes ?: false})"
                )
            }
        }
    }

    /**
     * The stored value and the header change immediately, while the script call waits for the
     * orchestrator. `JSONObject.quote` wraps the value as a JSON string literal, so ab"c becomes
     * "ab\"c".
     */
    fun setUserIdentifier(userIdentifier: String) {
        this.userIdentifier = userIdentifier
        headers["X-User-Identifier"] = userIdentifier

        executeOrcaReadyTask("setUserIdentifier") {
            orchestrator?.evaluateJavascript("setUserIdentifier(${JSONObject.quote(userIdentifier)})")
        }
    }

    fun showContentForPlacement(
        tag: String,
        application: Application,
        contentListener: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorListener: TRErrorCallback
    ) {
        // The application argument is not used; the call is forwarded to the overload without it.
        showContentForPlacement(tag, contentListener, customParameters, errorListener)
    }

    fun showContentForPlacement(
        tag: String,
        contentListener: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorListener: TRErrorCallback
    ) {
        // Passes no parent activity, so a dialog for this placement cannot attach to a host
        // activity and starts TRDialogActivity instead.
        showContentForPlacement(tag, contentListener, customParameters, errorListener, null)
    }

    fun showContentForPlacement(
        tag: String,
        contentCallback: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorCallback: TRErrorCallback,
        optionalParentActivity: Activity? = null
    ) {
        // Checks run synchronously before any waiting. After that, the code waits only for the
        // orchestrator and not for initialization to finish.
        if (!canShowContentForPlacement(tag, errorCallback)) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            waitUntilOrcaCanRespond()
            withContext(Dispatchers.Main) {
                // Overwritten even with null, so an activity from an earlier call is never reused.
                activityWeakReference = optionalParentActivity?.let { WeakReference(it) }
                // The placement is read again after the wait, so the value stored at display time
                // is the one recorded.
                currentPlacement = PlacementStorage.getPlacementByTag(tag)
                orchestrator?.showContentForPlacement(
                    tag,
                    contentCallback,
                    customParameters,
                    errorCallback
                )
            }
        }
    }
    // endregion
}

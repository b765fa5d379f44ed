/*
 * Holds everything needed to start the SDK and passes it unchanged to
 * MinoLin.initializeOnMainThread when run is called, mapping each callback onto the listener
 * parameter that call expects.
 */
package com.minolin.tapsdk

import android.content.Context
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback

internal class InitializeTask (
    private val apiToken: String,
    private val userIdentifier: String,
    private val context: Context,
    private val rewardCallback: TRRewardCallback,
    private val errorCallback: TRErrorCallback,
    private val sdkReadyCallback: TRSdkReadyCallback,
    private val qqDataCallback: TRQQDataCallback,
    private val initOptions: TapInitOptions,
) {
    suspend fun run() {
        // Only the application context is passed on, so the SDK never keeps a reference to the
        // Activity or other component context the caller supplied.
        MinoLin.initializeOnMainThread(
            apiToken = apiToken,
            userIdentifier = userIdentifier,
            context = context.applicationContext,
            rewardListener = rewardCallback,
            errorListener = errorCallback,
            sdkReadyListener = sdkReadyCallback,
            quickQuestionListener = qqDataCallback,
            initOptions = initOptions
        )
    }
}

/*
 * Waits for SDK initialization to finish if it is in progress, then runs
 * ShowContentForPlacementEvaluation on the main thread.
 */
package com.minolin.tapsdk

import android.app.Activity
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.state.SdkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.HashMap

internal class ShowContentForPlacementTask (
    private val tag: String,
    private val errorCallback: TRErrorCallback,
    private val contentCallback: TRContentCallback,
    private val optionalParentActivity: Activity?,
    private val customParameters: HashMap<String, Any>?,
) {
    suspend fun run() {
        // The state is checked once; in any other state no waiting happens and the evaluation
        // starts at once.
        if (MinoLin.sdkStateHolder.getState() == SdkState.initializing) {
            MinoLin.waitWhileInitializing()
        }
        // The evaluation sets callbacks and shared state and calls evaluateJavascript, all of
        // which run on Dispatchers.Main.
        withContext(Dispatchers.Main) {
            ShowContentForPlacementEvaluation(
                tag = tag,
                errorCallback = errorCallback,
                contentCallback = contentCallback,
                optionalParentActivity = optionalParentActivity,
                customParameters = customParameters,
            ).run()
        }
    }
}

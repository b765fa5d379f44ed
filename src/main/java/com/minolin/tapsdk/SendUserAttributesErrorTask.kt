/*
 * Delivers a NOT_INITIALIZED TRError to the caller's error callback, and posts anything thrown
 * while building or delivering it to RemoteEventLogger together with the current SDK state.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapErrorCodes

internal class SendUserAttributesErrorTask(
    private val errorCallback: TRErrorCallback,
) {
    suspend fun run() {
        try {
            val error = TRError(
                TapErrorCodes.NOT_INITIALIZED.code,
                TapErrorCodes.NOT_INITIALIZED.description
            )
            // The callback runs on whichever dispatcher calls run; SendUserAttributesAction
            // launches this task on Dispatchers.Main.
            errorCallback.onMinoLinDidError(minoLinError = error)
        } catch (e: Throwable) {
            RemoteEventLogger.postEvent(
                4,
                "sdk",
                "MinoLin.sendUserAttributes",
                "exception occurred. internal state: ${MinoLin.sdkStateHolder.getState()}",
                e
            )
        }
    }
}

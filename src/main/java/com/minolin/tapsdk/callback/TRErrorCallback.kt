/*
 * Single-method listener taking an SDK error's code and description.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError

fun interface TRErrorCallback {
    fun onMinoLinDidError(minoLinError: TRError)
}

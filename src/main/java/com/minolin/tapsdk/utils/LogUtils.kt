/*
 * Debug and error wrappers over Android's Log with a caller-chosen tag.
 */
package com.minolin.tapsdk.utils

import android.util.Log

internal object LogUtils {
    fun internal(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}

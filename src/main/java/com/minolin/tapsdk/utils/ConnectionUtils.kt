/*
 * True only when an active network exists and reports connected; no active network gives false.
 * Uses the deprecated NetworkInfo API.
 */
package com.minolin.tapsdk.utils

import android.content.Context
import android.net.ConnectivityManager

internal object ConnectionUtils {
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}

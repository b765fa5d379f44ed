/*
 * Logs each screen-on broadcast at debug level. The companion registers one instance, not
 * exported, on the application context, and a process-wide flag makes later register calls do
 * nothing.
 */
package com.minolin.tapsdk.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.minolin.tapsdk.utils.LogUtils

/**
 * Notes when the screen turns on. Registered once per process.
 */
internal class ScreenONReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.internal("TRLog", "Screen on")
    }

    companion object {
        /**
         * Set only after registerReceiver returns, so a call that throws leaves it false.
         */
        private var registered = false

        fun register(context: Context) {
            if (registered) return
            // The application context keeps the registration for the process rather than one
            // activity.
            ContextCompat.registerReceiver(
                context.applicationContext,
                ScreenONReceiver(),
                IntentFilter(Intent.ACTION_SCREEN_ON),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            registered = true
        }
    }
}

/*
 * Only logs: whichever lifecycle owner it is registered on, its start and stop are written at
 * debug level under the tag TRLog through LogUtils.internal. Every activity and component callback
 * has an empty body, so registering it for those changes nothing in the app.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.minolin.tapsdk.utils.LogUtils

/**
 * The SDK's activity, component and process lifecycle callbacks. It notes when the app comes to
 * the foreground and goes to the background.
 */
internal class TRAppLifecycleObserver : Application.ActivityLifecycleCallbacks, ComponentCallbacks,
    DefaultLifecycleObserver {

    /**
     * The log line is the only effect; no SDK state is touched when the app comes forward.
     */
    override fun onStart(owner: LifecycleOwner) {
        LogUtils.internal("TRLog", "App in the foreground")
    }

    override fun onStop(owner: LifecycleOwner) {
        LogUtils.internal("TRLog", "App in the background")
    }

    /**
     * The empty callbacks below exist only because the implemented interfaces declare them.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onLowMemory() {}
}

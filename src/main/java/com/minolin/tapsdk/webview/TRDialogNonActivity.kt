/*
 * Same flow as TRDialogActivity but in a Dialog over a host activity: the content web view
 * dismisses the dialog instead of finishing an activity, and the dialog's dismissal reports back
 * through onFinished.
 */
package com.minolin.tapsdk.webview

import android.app.Activity
import android.app.Dialog
import android.view.Window
import com.minolin.tapsdk.models.configuration.TRConfiguration

/**
 * Shows content in a dialog over the given activity, as TRDialogActivity would in its own
 * activity. onFinished runs once the dialog is gone.
 */
internal class TRDialogNonActivity(private val onFinished: () -> Unit) {

    fun startFauxActivity(activity: Activity, portraitConfiguration: TRConfiguration?, landscapeConfiguration: TRConfiguration?) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentWebView(activity, dialog = true) { dialog.dismiss() })
        // Fires for any dismissal, from the page or a user cancel, so onFinished follows each
        // shown dialog.
        dialog.setOnDismissListener { onFinished() }
        dialog.show()
        val (width, height) = activity.dialogSize(portraitConfiguration, landscapeConfiguration)
        // Percentages of the host activity's display, e.g. 80 and 60 on a 1080x1920 portrait
        // screen give 864x1152 pixels; no window leaves it unsized.
        dialog.window?.setLayout(width, height)
    }
}

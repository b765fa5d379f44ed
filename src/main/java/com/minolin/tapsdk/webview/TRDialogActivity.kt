/*
 * Builds the content web view first, which binds the page's opened window and finishes this
 * activity on dismissal, then sizes its window from the configuration extras.
 */
package com.minolin.tapsdk.webview

import android.app.Activity
import android.os.Bundle

/**
 * Shows content as a dialog sized by the configuration for the screen's orientation (extras
 * "portraitConfiguration" and "landscapeConfiguration"), until it is dismissed.
 */
class TRDialogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view must exist before sizing, and it registers the finish-on-dismissed hook.
        setContentView(contentWebView(this, dialog = true) { finish() })
        val (width, height) = dialogSize(
            decodeConfiguration(intent.getStringExtra("portraitConfiguration")),
            decodeConfiguration(intent.getStringExtra("landscapeConfiguration"))
        )
        // A missing extra decodes to null, so dialogSize falls back to the other orientation or
        // full screen.
        window.setLayout(width, height)
    }
}

/*
 * contentWebView closes its screen when dismissed arrives.
 */
package com.minolin.tapsdk.state

/**
 * What the orchestrator reports of the content web view.
 */
enum class TRWebViewState {
    shown,
    dismissed,
}

/*
 * TROrchestrator sets initializing on creation and initialized when ready.
 */
package com.minolin.tapsdk.state

enum class SdkState {
    not_started_yet,
    initializing,
    initialized,
    initialization_failed,
}

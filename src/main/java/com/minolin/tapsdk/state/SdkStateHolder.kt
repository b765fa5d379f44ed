/*
 * Volatile, so a stage written on one thread is seen by reads on others.
 */
package com.minolin.tapsdk.state

internal class SdkStateHolder {
    @Volatile
    private var state = SdkState.not_started_yet

    fun getState(): SdkState = state

    fun setState(state: SdkState) {
        this.state = state
    }
}

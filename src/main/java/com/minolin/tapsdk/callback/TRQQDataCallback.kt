/*
 * Single-method interface, so Kotlin callers can pass a lambda.
 */
package com.minolin.tapsdk.callback

/**
 * Receives quick-question data, as the JSON the orchestrator sends it in.
 */
fun interface TRQQDataCallback {
    fun onMinoLinDidReceiveQuickQuestionData(dataJson: String)
}

/*
 * Wraps a success flag with an optional call, that call's signals and an optional message.
 */
package com.solritro.signal.data.remote

data class CallStatusResponse(
    val success: Boolean,
    val call: CallInfo? = null,
    val signals: List<CallSignal> = emptyList(),
    val message: String? = null
)

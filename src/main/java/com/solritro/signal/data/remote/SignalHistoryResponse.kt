/*
 * Response pairing a success flag with a list of signal history entries; the list has no default.
 */
package com.solritro.signal.data.remote

import com.solritro.signal.data.model.SignalHistory

data class SignalHistoryResponse(
    val success: Boolean,
    val history: List<SignalHistory>
)

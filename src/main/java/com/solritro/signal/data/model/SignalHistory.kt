/*
 * Records a signal's sender, type and time but no recipient; id and timestamp default the same way
 * as in SignalAlert.
 */
package com.solritro.signal.data.model

import java.util.UUID

data class SignalHistory(
    val id: String = UUID.randomUUID().toString(),
    val fromUserId: String = "",
    val fromDisplayName: String = "",
    val signalType: SignalType = SignalType.RING,
    val timestamp: Long = System.currentTimeMillis()
)

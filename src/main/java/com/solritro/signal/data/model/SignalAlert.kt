/*
 * Carries one typed signal from a sender to a recipient; id defaults to a fresh random UUID, and
 * timestamp to the current epoch milliseconds.
 */
package com.solritro.signal.data.model

import java.util.UUID

data class SignalAlert(
    val id: String = UUID.randomUUID().toString(),
    val fromUserId: String = "",
    val fromDisplayName: String = "",
    val toUserId: String = "",
    val type: SignalType = SignalType.RING,
    val timestamp: Long = System.currentTimeMillis()
)

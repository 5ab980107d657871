/*
 * Room row in signal_history for one signal: the sender's id and display name, a type string and a
 * timestamp, keyed by id.
 */
package com.solritro.signal.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_history")
data class SignalHistoryEntity(
    @PrimaryKey val id: String,
    val fromUserId: String,
    val fromDisplayName: String,
    val signalType: String,
    val timestamp: Long
)

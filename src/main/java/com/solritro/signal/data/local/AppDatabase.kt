package com.solritro.signal.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The app's local store: cached messages and the history of received signals.
 */
@Database(
    entities = [MessageEntity::class, SignalHistoryEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun signalHistoryDao(): SignalHistoryDao
}

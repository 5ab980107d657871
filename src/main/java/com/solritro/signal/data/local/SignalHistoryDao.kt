/*
 * Room access to signal_history: write one row, or observe all rows newest first as a Flow.
 */
package com.solritro.signal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SignalHistoryDao {

    /**
     * A duplicate id replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSignal(signal: SignalHistoryEntity)

    @Query("SELECT * FROM signal_history ORDER BY timestamp DESC")
    fun getHistory(): Flow<List<SignalHistoryEntity>>
}

/*
 * Holds a file count and total size in megabytes, both defaulting to zero.
 */
package com.solritro.signal.data.remote

data class FileStats(
    val total: Int = 0,
    val totalSizeMB: Double = 0.0
)

/*
 * Reports lookup success, the found contacts and their total, defaulting to empty and zero.
 */
package com.solritro.signal.data.remote

data class FindContactsResponse(
    val success: Boolean,
    val contacts: List<FoundContact> = emptyList(),
    val total: Int = 0
)

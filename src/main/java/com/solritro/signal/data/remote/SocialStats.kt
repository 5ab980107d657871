package com.solritro.signal.data.remote

// Stats
data class SocialStats(
    val totalFriendships: Int = 0,
    val pendingRequests: Int = 0
)

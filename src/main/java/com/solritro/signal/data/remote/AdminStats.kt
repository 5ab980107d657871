/*
 * Groups six statistics sections into a single value.
 */
package com.solritro.signal.data.remote

/**
 * Each section defaults to a new instance built with its own no-argument constructor, so a caller
 * can create the whole object without supplying any section.
 */
data class AdminStats(
    val users: UserStats = UserStats(),
    val messages: MessageStats = MessageStats(),
    val files: FileStats = FileStats(),
    val signals: SignalStats = SignalStats(),
    val guardian: GuardianStats = GuardianStats(),
    val social: SocialStats = SocialStats()
)

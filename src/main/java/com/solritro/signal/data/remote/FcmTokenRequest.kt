/*
 * Sends an FCM token along with an app version that defaults to empty.
 */
package com.solritro.signal.data.remote

data class FcmTokenRequest(
    val fcmToken: String,
    val appVersion: String = ""
)

/*
 * Shared reply for endpoints that return no data: a success flag and a nullable message.
 */
package com.solritro.signal.data.remote

data class BaseResponse(
    val success: Boolean,
    val message: String?,
)

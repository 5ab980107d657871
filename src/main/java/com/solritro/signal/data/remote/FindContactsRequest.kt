/*
 * Carries the list of phone number strings to look up as contacts.
 */
package com.solritro.signal.data.remote

data class FindContactsRequest(
    val phoneNumbers: List<String>
)

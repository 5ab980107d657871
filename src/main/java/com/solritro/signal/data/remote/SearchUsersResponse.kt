package com.solritro.signal.data.remote

import com.solritro.signal.data.model.SearchedUser

/**
 * Response de busqueda de usuarios.
 */
data class SearchUsersResponse(
    val success: Boolean,
    val users: List<SearchedUser> = emptyList(),
    val total: Int = 0
)

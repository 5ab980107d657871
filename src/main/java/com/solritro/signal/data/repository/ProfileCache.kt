package com.solritro.signal.data.repository

import android.net.Uri
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The signed-in user's profile as the screens show it. localAvatarUri is a picture picked on this
 * device that has not come back from the server yet.
 */
data class CachedProfile(
    val displayName: String = "",
    val avatarUrl: String? = null,
    val isAdmin: Boolean = false,
    val localAvatarUri: Uri? = null
)

/**
 * One instance holds the profile in memory, so a change made on one screen shows at once on every
 * screen that collects profile.
 */
@Singleton
class ProfileCache @Inject constructor() {
    private val _profile = MutableStateFlow(CachedProfile())
    val profile: StateFlow<CachedProfile> = _profile.asStateFlow()

    fun updateFromServer(displayName: String, avatarUrl: String?, isAdmin: Boolean) {
        // A locally picked avatar stays in place; readers prefer it over avatarUrl.
        _profile.value = _profile.value.copy(
            displayName = displayName,
            avatarUrl = avatarUrl,
            isAdmin = isAdmin
        )
    }

    fun updateDisplayName(displayName: String) {
        _profile.value = _profile.value.copy(displayName = displayName)
    }

    fun updateLocalAvatar(uri: Uri) {
        _profile.value = _profile.value.copy(localAvatarUri = uri)
    }
}

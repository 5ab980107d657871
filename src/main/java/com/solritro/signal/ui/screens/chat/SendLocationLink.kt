package com.solritro.signal.ui.screens.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Gets the current device location, formats a Google Maps or Waze link,
 * and sends it as a regular TEXT message in the current conversation.
 *
 * @param context Android context (used for LocationManager + ContextCompat permission check)
 * @param app "waze" for Waze, anything else for Google Maps
 */
suspend fun ChatDetailViewModel.sendLocationLink(context: Context, app: String) {
    try {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        
        // Only ACCESS_FINE_LOCATION is checked; without it, return with an error before any
        // location lookup.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) 
            != PackageManager.PERMISSION_GRANTED) {
            _uiState.value = _uiState.value.copy(error = "נדרשת הרשאת מיקום")
            return
        }

        // Get the most recent known location (GPS or Network)
        val lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        // Neither provider has a cached fix, so report an error and send nothing.
        if (lastKnownLocation == null) {
            _uiState.value = _uiState.value.copy(error = "לא ניתן לקבל מיקום")
            return
        }

        val lat = lastKnownLocation.latitude
        val lng = lastKnownLocation.longitude

        // Format the URL based on the chosen app
        val locationUrl = if (app == "waze") {
            "https://waze.com/ul?ll=$lat,$lng&navigate=yes"
        } else {
            "https://maps.google.com/maps?q=$lat,$lng"
        }

        // Any value other than exactly "waze" (including "Waze") falls back to Google Maps.
        val appName = if (app == "waze") "Waze" else "Google Maps"
        val messageText = "📍 מיקום נוכחי ($appName)\n$locationUrl"

        // Send as normal TEXT message
        val result = chatRepository.sendMessage(
            conversationId = conversationId,
            content = messageText,
            type = "TEXT"
        )

        // A failed send gives no error here; only a success reloads the message list.
        result.onSuccess { message ->
            // Refresh the message list
            loadMessages()
        }
    } catch (e: Exception) {
        _uiState.value = _uiState.value.copy(error = "שגיאה בקבלת מיקום")
    }
}

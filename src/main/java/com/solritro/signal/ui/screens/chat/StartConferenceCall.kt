/*
 * Asks the server to start a conference with the given ids and type, then launches
 * ConferenceActivity as an outgoing call; any failure ends in a short Hebrew error toast instead
 * of throwing.
 */
package com.solritro.signal.ui.screens.chat

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startConferenceCall(
    viewModel: ChatDetailViewModel,
    ids: List<String>,
    context: Context,
    conferenceTypeState: MutableState<String>
) {
    try {
        val auth = viewModel.getAuthHeader()
        val response = viewModel.apiService.startConference(
            auth,
            com.solritro.signal.data.remote.StartConferenceRequest(
                ids,
                conferenceTypeState.value
            )
        )
        // Both HTTP success and the body's success flag are needed; for a non-2xx response body()
        // is null, so the toast falls back to the generic text.
        if (response.isSuccessful && response.body()?.success == true) {
            // A null conferenceId throws here and is caught below as an exception toast.
            val confId = response.body()!!.conferenceId!!
            val intent = Intent(
                context,
                com.solritro.signal.call.ConferenceActivity::class.java
            ).apply {
                putExtra(
                    "conference_id",
                    confId
                )
                putExtra(
                    "call_type",
                    conferenceTypeState.value
                )
                putExtra(
                    "is_incoming",
                    false
                )
                // SINGLE_TOP reuses a ConferenceActivity already at the top of the stack instead
                // of stacking a second one.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            context.startActivity(intent)
        } else withContext(
            Dispatchers.Main
        ) {
            Toast.makeText(
                context,
                response.body()?.message ?: "שגיאה",
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        withContext(
            Dispatchers.Main
        ) {
            Toast.makeText(
                context,
                "שגיאה: ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

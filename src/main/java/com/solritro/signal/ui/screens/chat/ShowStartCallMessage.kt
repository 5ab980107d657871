/*
 * Shows a short toast with the call response's message, or a fixed fallback text.
 */
package com.solritro.signal.ui.screens.chat

import android.content.Context
import android.widget.Toast
import com.solritro.signal.data.remote.StartCallResponse

internal suspend fun showStartCallMessage(context: Context, response: StartCallResponse?) {
    // A null response and a null message both yield the fallback.
    val errorMsg = response?.message ?: "שגיאה בהתחלת שיחה"
    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
}

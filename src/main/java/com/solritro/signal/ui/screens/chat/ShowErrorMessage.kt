/*
 * Shows the text as a long toast without switching dispatcher, so call it from the main thread.
 */
package com.solritro.signal.ui.screens.chat

import android.content.Context
import android.widget.Toast

internal suspend fun showErrorMessage(context: Context, errorMsg: String) {
    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
}

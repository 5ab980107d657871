package com.solritro.signal.ui.screens.auth

import com.solritro.signal.data.repository.GoogleAuthHelper

suspend fun signInWithGoogle(context: android.content.Context, viewModel: AuthViewModel, onLoginSuccess: () -> Unit) {
    val result = GoogleAuthHelper.signIn(context)
    // Only a successful token reaches the view model, which receives onLoginSuccess; a failure is told.
    result.onSuccess { idToken ->
        viewModel.loginWithGoogle(idToken, onLoginSuccess)
    }.onFailure {
        android.widget.Toast.makeText(context, it.message ?: "שגיאה בהתחברות עם Google", android.widget.Toast.LENGTH_SHORT).show()
    }
}

/*
 * Shows the reset password form: a short explanation, an email field whose text and error come
 * from the shared AuthViewModel state, a button that calls forgetPassword, and a text button that
 * calls onBackClick.
 */
package xyz.weldero.kakeibo.ui.auth

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ForgotPasswordScreen(
    padding: PaddingValues,
    onBackClick: () -> Unit,
    viewModel: AuthViewModel
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    AuthForm(padding, title = "Reset Password") {
        Text(
            "Enter your email and we will send you a link to reset your password. Your devices will be logged out.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        EmailField(state.email, state.emailError, viewModel::onEmailChange)
        // The button shows a spinner and ignores taps while state.isLoading is set.
        AuthButton("Send Reset Link", state.isLoading, viewModel::forgetPassword)
        TextButton(onClick = onBackClick) { Text("Back to Log In") }
    }
}

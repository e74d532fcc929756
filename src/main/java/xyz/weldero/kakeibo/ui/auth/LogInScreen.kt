/*
 * Draws the login form from AuthViewModel's uiState. Edits to the email and password fields go to
 * the view model, the login button calls login, and two text buttons only call the callbacks the
 * caller passed in.
 */
package xyz.weldero.kakeibo.ui.auth

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Navigation is left to the caller; a successful login reaches home through the view model's
 * event, not through this screen.
 */
@Composable
fun LogInScreen(
    padding: PaddingValues,
    onSignUpClicked: () -> Unit,
    onForgotPasswordClick: () -> Unit,
    viewModel: AuthViewModel
) {
    // collectAsStateWithLifecycle collects only while the screen's lifecycle is at least STARTED,
    // and each new state recomposes the form.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    AuthForm(padding, title = "Log In") {
        EmailField(state.email, state.emailError, viewModel::onEmailChange)
        // The toggle flips isPasswordVisible in the shared state, which the register screen's two
        // password fields also read.
        PasswordField(
            label = "Password",
            value = state.password,
            error = state.passwordError,
            isVisible = state.isPasswordVisible,
            onValueChange = viewModel::onPasswordChange,
            onToggleVisibility = viewModel::togglePasswordVisibility
        )
        TextButton(onClick = onForgotPasswordClick) { Text("Forgot Password?") }
        AuthButton("Log In", state.isLoading, viewModel::login)
        TextButton(onClick = onSignUpClicked) { Text("Don't have an account? Sign Up") }
    }
}

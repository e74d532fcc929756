/*
 * Draws the sign-up form from AuthViewModel's uiState. Edits to the email, password and confirm
 * password fields go to the view model, the sign-up button calls register, and a text button calls
 * onSignInClick to go back to login.
 */
package xyz.weldero.kakeibo.ui.auth

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * After registering, the user stays here: the account must be verified by mail before login.
 */
@Composable
fun RegisterScreen(
    padding: PaddingValues,
    onSignInClick: () -> Unit,
    viewModel: AuthViewModel
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    AuthForm(padding, title = "Create Account") {
        EmailField(state.email, state.emailError, viewModel::onEmailChange)
        PasswordField(
            label = "Password",
            value = state.password,
            error = state.passwordError,
            isVisible = state.isPasswordVisible,
            onValueChange = viewModel::onPasswordChange,
            onToggleVisibility = viewModel::togglePasswordVisibility
        )
        // Its text and error are stored apart from the password's, in confirmPassword and
        // confirmPasswordError of AuthUiState.
        PasswordField(
            label = "Confirm Password",
            value = state.confirmPassword,
            error = state.confirmPasswordError,
            isVisible = state.isPasswordVisible,
            onValueChange = viewModel::onConfirmPasswordChange,
            onToggleVisibility = viewModel::togglePasswordVisibility
        )
        // The button is disabled and shows a spinner while isLoading is set, so Sign Up cannot be
        // tapped again during a request.
        AuthButton("Sign Up", state.isLoading, viewModel::register)
        TextButton(onClick = onSignInClick) { Text("Already have an account? Log In") }
    }
}

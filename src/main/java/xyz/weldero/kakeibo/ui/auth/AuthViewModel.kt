/*
 * Holds the state and one-off events for the email and password screens: sign-in, sign-up and
 * password reset. Input handlers write trimmed text into a single AuthUiState flow, and each
 * action validates a snapshot of that state, writes the resulting errors back, and only calls
 * AuthRepository when all checks pass. Each repository call runs in viewModelScope with isLoading
 * raised around it. Results become snackbar or navigation events on a separate shared flow, so
 * they are delivered once rather than kept in state.
 */
package xyz.weldero.kakeibo.ui.auth

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.weldero.kakeibo.data.repository.AuthRepository
import xyz.weldero.kakeibo.domain.model.AuthFirebaseResponseDM

class AuthViewModel(private val repository: AuthRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * Built with no replay and no buffer, so an event emitted while nothing collects is dropped,
     * and emit suspends until current collectors take it.
     */
    private val _uiEvent = MutableSharedFlow<AuthEvent>()
    val uiEvent: SharedFlow<AuthEvent> = _uiEvent.asSharedFlow()

    // --- Input Handlers ---
    fun onEmailChange(email: String) {
        // The value is stored trimmed, and the stale email error is cleared as soon as the user
        // edits the field.
        _uiState.update { it.copy(email = email.trim(), emailError = null) }
    }

    fun onPasswordChange(password: String) {
        _uiState.update { it.copy(password = password.trim(), passwordError = null) }
    }

    fun onConfirmPasswordChange(confirmPassword: String) {
        _uiState.update { it.copy(confirmPassword = confirmPassword.trim(), confirmPasswordError = null) }
    }

    fun togglePasswordVisibility() {
        _uiState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }


    fun validateEmail(email: String): String? {
        val trimmedEmail = email.trim()

        return when {
            trimmedEmail.isBlank() -> "Email cannot be empty"
            trimmedEmail.length > 254 -> "Email is too long"
            trimmedEmail.contains(" ") -> "Email must not contain spaces"
            trimmedEmail.count { it == '@' } != 1 -> "Email must contain a single @"
            // By this point there is exactly one @, so substringAfter takes the whole domain part.
            !trimmedEmail.substringAfter("@").contains(".") -> "Email domain is invalid"
            trimmedEmail.startsWith(".") || trimmedEmail.endsWith(".") -> "Email cannot start or end with a dot"
            trimmedEmail.contains("..") -> "Email cannot contain consecutive dots"
            !Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches() -> "Enter a valid email address"
            else -> null // valid
        }
    }

    /**
     * The emptiness check uses the trimmed confirmation, but the equality check compares the two
     * arguments exactly as passed. The state handlers already store trimmed text, so values from
     * uiState compare equally.
     */
    fun validateConfirmPassword(password: String, confirmPassword: String): String? {
        val trimmedConfirmPassword = confirmPassword.trim()

        return when {
            trimmedConfirmPassword.isBlank() -> "Confirm password cannot be empty"
            password != confirmPassword -> "Password and confirm password should be same"
            else -> null
        }
    }

    /**
     * Length must be 8 to 64 after trimming, and the password needs an uppercase letter, a
     * lowercase letter, a digit and one of the listed symbols. For example, "Abcdefg1" passes the
     * length, case and digit checks but fails on the missing symbol.
     */
    fun validatePassword(password: String): String? {
        val trimmedPassword = password.trim()

        return when {
            trimmedPassword.isBlank() -> "Password cannot be empty"
            trimmedPassword.length < 8 -> "Password must be at least 8 characters"
            trimmedPassword.length > 64 -> "Password is too long"

            !trimmedPassword.any { it.isUpperCase() } ->
                "Password must contain at least one uppercase letter"

            !trimmedPassword.any { it.isLowerCase() } ->
                "Password must contain at least one lowercase letter"

            !trimmedPassword.any { it.isDigit() } ->
                "Password must contain at least one number"

            !trimmedPassword.any { it in "!@#$%^&*()_+-=[]{}|;:'\",.<>?/" } ->
                "Password must contain at least one special character"

            else -> null // valid password
        }
    }

    // --- Actions ---
    fun register() {
        // This snapshot supplies both the validation input and the credentials sent later, so
        // edits made after the tap do not change the request.
        val currentState = _uiState.value

        // Validate
        val emailError = validateEmail(currentState.email)
        val passwordError = validatePassword(currentState.password)
        val confirmPasswordError = validateConfirmPassword(currentState.password, currentState.confirmPassword)

        // Update UI with errors
        _uiState.update {
            // All three errors are written, including nulls, so errors from an earlier attempt are
            // cleared on a valid submit.
            it.copy(
                emailError = emailError,
                passwordError = passwordError,
                confirmPasswordError = confirmPasswordError
            )
        }

        // If no errors, proceed with registration
        if (emailError == null && passwordError == null && confirmPasswordError == null) {
            viewModelScope.launch {
                _uiState.update { it.copy(isLoading = true) }

                // The request uses the snapshot, not whatever is in uiState when the coroutine
                // runs.
                val result = repository.register(currentState.email, currentState.password)

                // Handle result
                when (result) {
                    is AuthFirebaseResponseDM.Success,
                    is AuthFirebaseResponseDM.UserAlreadyExists -> {
                        // An existing account gets the same message as a new one.
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Verification email sent. Please check your inbox."))
                    }

                    is AuthFirebaseResponseDM.NetworkError -> {
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Network error. Please check your internet connection."))
                    }

                    is AuthFirebaseResponseDM.UnknownError -> {
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar(result.message ?: "An unknown error occurred"))
                    }

                    else -> {}
                }

                // Loading is cleared only after the emit returns, so the spinner stays up until
                // the event is taken or dropped. Other result types fall through the else branch
                // without any message.
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Applies the same validation rules as registration, minus the confirmation check, before
     * calling the repository.
     */
    fun login() {
        val currentState = _uiState.value

        // Validate
        val emailError = validateEmail(currentState.email)
        val passwordError = validatePassword(currentState.password)

        _uiState.update {
            it.copy(
                emailError = emailError,
                passwordError = passwordError
            )
        }

        // If no errors, proceed with login
        if (emailError == null && passwordError == null) {
            viewModelScope.launch {
                _uiState.update { it.copy(isLoading = true) }

                val result = repository.login(currentState.email, currentState.password)

                // Unlike register, loading is cleared before the result is turned into an event.
                _uiState.update { it.copy(isLoading = false) }

                when (result) {
                    is AuthFirebaseResponseDM.Success -> {
                        // Success is the only branch that navigates, and all other handled results
                        // show a snackbar.
                        _uiEvent.emit(AuthEvent.NavigateToExpenseScreen)
                    }

                    is AuthFirebaseResponseDM.EmailNotVerified -> {
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Please verify your email first"))
                    }

                    is AuthFirebaseResponseDM.InvalidCredentials -> {
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Invalid email or password"))
                    }

                    is AuthFirebaseResponseDM.NetworkError -> {
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Network error. Please check your internet connection."))
                    }

                    is AuthFirebaseResponseDM.UnknownError -> {
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Unknown Error: ${result.message}"))
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Only the email is validated, and the other field errors are left untouched.
     */
    fun forgetPassword() {
        val currentState = _uiState.value

        // Validate email only
        val emailError = validateEmail(currentState.email)

        _uiState.update {
            it.copy(emailError = emailError)
        }

        if (emailError == null) {
            viewModelScope.launch {
                _uiState.update { it.copy(isLoading = true) }

                // The email is read from the state at the time the coroutine runs, not from the
                // snapshot used for validation.
                val result = repository.resetPassword(_uiState.value.email)

                _uiState.update { it.copy(isLoading = false) }

                when (result) {
                    is AuthFirebaseResponseDM.Success -> {
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Email Sent. Check your inbox"))
                    }

                    is AuthFirebaseResponseDM.EmailNotVerified -> {
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Please verify your email first"))
                    }

                    is AuthFirebaseResponseDM.InvalidCredentials -> {
                        // Invalid credentials get the same text as success, so the user sees
                        // "Email Sent" either way.
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Email Sent. Check your inbox"))
                    }

                    is AuthFirebaseResponseDM.NetworkError -> {
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Network error. Please try again."))
                    }

                    is AuthFirebaseResponseDM.UnknownError -> {
                        _uiEvent.emit(AuthEvent.ShowAuthSnackBar("Unknown Error: ${result.message}"))
                    }

                    else -> {}
                }
            }
        }
    }


    /**
     * The arguments are positional, so what each one resets depends on the order of AuthUiState's
     * constructor parameters. Reordering or adding properties there changes what this call does.
     */
    fun resetState() {
        _uiState.update { it.copy("", "", "", "", false, false, null, null, null, null, null) }
    }
}

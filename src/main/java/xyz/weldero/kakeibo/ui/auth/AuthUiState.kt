package xyz.weldero.kakeibo.ui.auth

/**
 * Form state shared by the login, register and forgot password screens. A null error means the
 * field passed its last check. resetState() copies this by position, so the parameter order must
 * stay: four texts, two flags, five errors.
 *
 * @property name Display name; no screen asks for it yet, so it stays empty.
 * @property nameError Error for name; never set yet.
 * @property errorMessage Error not tied to one field; results go out as AuthEvent, so it is never
 * set yet.
 */
data class AuthUiState(
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val name: String = "",
    val isPasswordVisible: Boolean = false,
    val isLoading: Boolean = false,
    val emailError: String? = null,
    val passwordError: String? = null,
    val confirmPasswordError: String? = null,
    val nameError: String? = null,
    val errorMessage: String? = null
)

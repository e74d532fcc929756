package xyz.weldero.kakeibo.ui.auth

/**
 * One-off results of AuthViewModel; sealed, so AuthEventCollector's when covers both.
 */
sealed class AuthEvent {
    data class ShowAuthSnackBar(val message: String) : AuthEvent()
    data object NavigateToExpenseScreen : AuthEvent()
}

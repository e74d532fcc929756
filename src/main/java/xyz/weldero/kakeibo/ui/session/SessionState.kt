/*
 * Sealed session state with three singleton cases: Loading, LoggedIn and LoggedOut.
 */
package xyz.weldero.kakeibo.ui.session

sealed class SessionState {
    object Loading : SessionState()
    object LoggedIn : SessionState()
    object LoggedOut : SessionState()
}

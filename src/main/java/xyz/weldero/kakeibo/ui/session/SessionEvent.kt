/*
 * Sealed set of session events; its one case is the singleton LogoutDueToNewSession.
 */
package xyz.weldero.kakeibo.ui.session

sealed interface SessionEvent {
    object LogoutDueToNewSession : SessionEvent
}

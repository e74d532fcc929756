package xyz.weldero.kakeibo.ui.session

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import xyz.weldero.kakeibo.data.firestore.FirestoreService
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.AuthRepository

class SessionViewModel(
    private val userPreferences: UserPreferences,
    private val authRepository: AuthRepository,
    private val firestore: FirestoreService
) : ViewModel() {

    private val auth = FirebaseAuth.getInstance()

    /**
     * With no replay, an event emitted while nothing collects is dropped.
     */
    private val _uiEvent = MutableSharedFlow<SessionEvent>()
    val uiEvent: SharedFlow<SessionEvent> = _uiEvent.asSharedFlow()

    private val _logoutMessage = MutableStateFlow<String?>(null)
    val logoutMessage: StateFlow<String?> = _logoutMessage.asStateFlow()

    /**
     * Stays Loading until preferences emit, and keeps the upstream for 5 seconds after the last
     * subscriber leaves.
     */
    val sessionState: StateFlow<SessionState> = userPreferences.isLoggedIn()
        .map { if (it) SessionState.LoggedIn else SessionState.LoggedOut }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SessionState.Loading)

    init {
        syncAuthStatus()
        observeDeviceStatus()
    }

    /**
     * Checks if the currently logged-in user in Firebase is still valid.
     * reload() detects a user that is no longer valid on the server,
     * while a simple local check handles a missing Firebase user.
     */
    private fun syncAuthStatus() {
        viewModelScope.launch {
            val isLoggedInPref = userPreferences.isLoggedIn().first()
            val firebaseUser = auth.currentUser

            // Simple local structural check
            if (isLoggedInPref && firebaseUser == null) {
                performForceLogout("Session expired. Please log in again.")
                return@launch
            }

            // With no Firebase user and no logged-in preference, there is nothing to verify.
            firebaseUser?.let { user ->
                try {
                    // Errors are caught below so an unreachable Firebase doesn't crash.
                    user.reload().await()
                    // If reload succeeds but currentUser is still null, it means the session ended
                    if (auth.currentUser == null) {
                        performForceLogout("Session expired. Please log in again.")
                    }
                } catch (e: FirebaseAuthInvalidUserException) {
                    // Specific error: The user/password is no longer valid
                    Log.w("SessionVM", "Auth sync failed: User session is no longer valid", e)
                    performForceLogout("Logged out: Your password was changed.")
                } catch (e: Exception) {
                    // Any other error (e.g. network): don't log the user out
                    Log.w("SessionVM", "Auth sync deferred due to error: ${e.message}")
                }
            }
        }
    }

    private fun observeDeviceStatus() {
        viewModelScope.launch {
            // collectLatest restarts the device watch whenever the login or the device id changes;
            // every preference edit emits both, so repeats are dropped first.
            combine(
                userPreferences.isLoggedIn(),
                userPreferences.getCurrentDeviceId()
            ) { loggedIn, deviceId -> loggedIn to deviceId }.distinctUntilChanged().collectLatest { (loggedIn, deviceId) ->
                if (loggedIn && !deviceId.isNullOrEmpty()) {
                    // The version is watched from here, so it is the signed-in user's, and a change
                    // of either flow checks the device again with the latest of both.
                    combine(
                        firestore.getDeviceStatusFlow(deviceId),
                        firestore.getUserSessionVersionFlow()
                    ) { (isValid, requiredVersion), userVersionInFirestore ->
                        val isVersionMismatch = userVersionInFirestore != 0L &&
                                requiredVersion != 0L &&
                                userVersionInFirestore != requiredVersion

                        if (!isValid || isVersionMismatch) {
                            // When the device is both invalid and mismatched, the password-reset
                            // message is shown.
                            val message = if (isVersionMismatch) {
                                "Logged out: A password reset was requested."
                            } else {
                                "Logged out"
                            }
                            performForceLogout(message)
                        }
                    }.collect { }
                }
            }
        }
    }

    /**
     * The message is set before logout() so the UI can read it once the event arrives. logout()
     * only launches its work, so the event may be emitted before preferences are cleared.
     */
    private suspend fun performForceLogout(message: String) {
        _logoutMessage.value = message
        logout()
        _uiEvent.emit(SessionEvent.LogoutDueToNewSession)
    }

    fun clearLogoutMessage() {
        _logoutMessage.value = null
    }

    fun login() { viewModelScope.launch { userPreferences.setLoggedIn(true) } }

    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            userPreferences.setLoggedIn(false)
            userPreferences.clearAllPreferences()
        }
    }
}

/*
 * Exposes a user record and a profile image path as read-only flows for the settings screen. On
 * creation it starts two coroutines: one loads the user from FirestoreService, the other loads the
 * saved image path from UserPreferences. When a new image is picked, the file is stored, any older
 * different file is deleted, and the path is saved through SettingsRepository before the flow is
 * updated. Null or failed results leave the current values in place.
 */
package xyz.weldero.kakeibo.ui.settings

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import xyz.weldero.kakeibo.data.firestore.FirestoreService
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.data.repository.ProfileImageStorage
import xyz.weldero.kakeibo.data.repository.SettingsRepository
import xyz.weldero.kakeibo.domain.model.UserDM

class ProfileViewModel(
    private val firestore: FirestoreService,
    private val userPreferences: UserPreferences,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * Stays null until a fetch returns a user, and a later null result does not clear it.
     */
    private val _userState: MutableStateFlow<UserDM?> = MutableStateFlow(null)
    val userState: StateFlow<UserDM?> = _userState.asStateFlow()

    private val _profileImagePath: MutableStateFlow<String?> = MutableStateFlow(null)
    val profileImagePath: StateFlow<String?> = _profileImagePath.asStateFlow()

    init {
        fetchUserDetails()
        loadProfileImage() // Load the saved image path on init
    }

    private fun loadProfileImage() {
        viewModelScope.launch {
            val path = userPreferences.getProfileImagePath()
            _profileImagePath.value = path
        }
    }

    fun onProfileImageSelected(context: Context, uri: Uri) {
        viewModelScope.launch {
            // This is read before saving, so the old file can still be found after the new path
            // replaces it.
            val previous = _profileImagePath.value
            val localPath = ProfileImageStorage.saveProfileImageToInternalStorage(context, uri)
            // If storage returns a null or blank path, nothing changes: the old file and path both
            // stay.
            if (!localPath.isNullOrBlank()) {
                // Remove the old image file once a different one has been stored
                if (!previous.isNullOrBlank() && previous != localPath) {
                    ProfileImageStorage.deleteProfileImage(previous)
                }
                settingsRepository.saveProfileImagePath(localPath)
                _profileImagePath.value = localPath
            }
        }
    }

    /**
     * This is public so the screen can refresh it, and each call launches a separate coroutine, so
     * overlapping calls may finish in any order.
     */
    fun fetchUserDetails() {
        viewModelScope.launch {
            try {
                val user = firestore.getUserDetails()
                user?.let {
                    _userState.value = it
                } ?: run {
                    println("User details returned null from Firestore")
                }
            } catch (e: Exception) {
                println("Error fetching user details: $e")
            }
        }
    }
}

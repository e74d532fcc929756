/*
 * Wraps Firebase email and password sign-in and turns its outcomes and exceptions into
 * AuthFirebaseResponseDM results. Registration creates the account, sends a verification email and
 * writes a user record through FirestoreService. Login goes on only for a verified email: it reads
 * that record, reuses or creates a device id kept in UserPreferences, and records the device. That
 * stored device id is shared state: login writes it when absent, and logout reads it to deactivate
 * the device before signing out.
 */
package xyz.weldero.kakeibo.data.repository

import android.util.Log

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException

import java.util.UUID

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await

import xyz.weldero.kakeibo.data.firestore.FirestoreService
import xyz.weldero.kakeibo.data.preferences.UserPreferences
import xyz.weldero.kakeibo.domain.model.AuthFirebaseResponseDM
import xyz.weldero.kakeibo.domain.model.DeviceDM
import xyz.weldero.kakeibo.domain.model.UserDM
import xyz.weldero.kakeibo.domain.model.UserType

class AuthRepositoryImplementation(
    private val firestore: FirestoreService,
    private val userPreferences: UserPreferences
): AuthRepository {
    private val auth = FirebaseAuth.getInstance()

    override suspend fun register(email: String, password: String): AuthFirebaseResponseDM {
        return try {
            val result = auth.createUserWithEmailAndPassword(email, password).await()
            val firebaseUser = result.user
            // A missing uid returns early, before any verification email or user record.
            val uid = firebaseUser?.uid ?: return AuthFirebaseResponseDM.UnknownError("Failed to retrieve User ID")

            result.user?.sendEmailVerification()?.await()

            val newUser = UserDM(
                id = uid,
                email = email,
                userType = "GENERAL",
                createdAt = Timestamp.now(),
                sessionVersion = 1L
            )
            firestore.saveUserDetails(uid, newUser)

            AuthFirebaseResponseDM.Success
        } catch (e: FirebaseAuthException) {
            // Only these two error codes get their own result; any other code becomes UnknownError
            // carrying the exception message.
            when (e.errorCode) {
                "ERROR_EMAIL_ALREADY_IN_USE" -> AuthFirebaseResponseDM.UserAlreadyExists
                "ERROR_NETWORK_REQUEST_FAILED" -> AuthFirebaseResponseDM.NetworkError
                else -> AuthFirebaseResponseDM.UnknownError(e.message)
            }
        } catch (e: Exception) {
            AuthFirebaseResponseDM.UnknownError(e.message)
        }
    }

    // Sign In
    override suspend fun login(email: String, password: String): AuthFirebaseResponseDM {
        return try {
            val result = auth.signInWithEmailAndPassword(email, password).await()
            val firebaseUser = result.user

            // A null user counts as unverified, and signing out keeps an unverified account from
            // staying signed in.
            if (firebaseUser == null || !firebaseUser.isEmailVerified) {
                auth.signOut()
                AuthFirebaseResponseDM.EmailNotVerified
            } else {
                val userDetails = firestore.getUserDetails(fromServer = true)
                    ?: return AuthFirebaseResponseDM.UnknownError("User data not found")

                // A null or empty stored id counts as absent; the new random id is saved, so later
                // logins and logout use the same id.
                val deviceId = userPreferences.getCurrentDeviceId().first().takeIf { !it.isNullOrEmpty() }
                    ?: UUID.randomUUID().toString().also { userPreferences.setCurrentDeviceId(it) }

                // Manufacturer and model are joined by one space to name the device.
                val deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL

                val newDevice = DeviceDM(
                    id = deviceId,
                    name = deviceName,
                    lastSeen = System.currentTimeMillis(),
                    active = true,
                    sessionVersion = userDetails.sessionVersion
                )
                firestore.createDevice(newDevice)

                // Only GENERAL users are limited to this device; other types keep their other
                // devices active.
                if (UserType.fromNameToUserType(userDetails.userType) == UserType.GENERAL) {
                    firestore.deactivateOtherDevices(deviceId)
                }

                AuthFirebaseResponseDM.Success
            }
        } catch (e: FirebaseAuthInvalidCredentialsException) {
            AuthFirebaseResponseDM.InvalidCredentials
        } catch (e: FirebaseAuthInvalidUserException) {
            AuthFirebaseResponseDM.InvalidCredentials
        } catch (e: FirebaseNetworkException) {
            AuthFirebaseResponseDM.NetworkError
        } catch (e: Exception) {
            AuthFirebaseResponseDM.UnknownError(e.message)
        }
    }

    override suspend fun resetPassword(email: String): AuthFirebaseResponseDM {
        return try {
            // This runs before the email is sent, so if it throws, no reset email goes out.
            firestore.suspendSessionAfterPasswordReset(email)
            auth.sendPasswordResetEmail(email).await()
            AuthFirebaseResponseDM.Success
        } catch (e: FirebaseAuthInvalidUserException) {
            AuthFirebaseResponseDM.InvalidCredentials
        } catch (e: FirebaseNetworkException) {
            AuthFirebaseResponseDM.NetworkError
        } catch (e: Exception) {
            AuthFirebaseResponseDM.UnknownError(e.message)
        }
    }

    override suspend fun logout() {
        val deviceId = userPreferences.getCurrentDeviceId().first()

        // Deactivation needs both a stored id and a signed-in user; its failure is only logged, so
        // signOut still runs.
        if (!deviceId.isNullOrEmpty() && auth.currentUser != null) {
            try {
                firestore.deactivateDevice(deviceId)
            } catch (e: Exception) {
                Log.e("AuthRepository", "Failed to deactivate device on logout", e)
            }
        }

        auth.signOut()
    }
}

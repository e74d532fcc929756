// Stand-in for Firebase Auth, which no registry here serves: a sign-in service kept in memory for
// the life of the process, with only the members the app calls. A new account is unverified;
// sendEmailVerification() marks it verified at once, as if the mailed link had been followed.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    private class Account(val password: String, val user: FirebaseUser)

    /** Keyed by email. */
    private val accounts = HashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Like the real service, a new account is signed in at once. */
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email in accounts) {
            return Tasks.forException(
                FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            )
        }
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", ""))
        accounts[email] = Account(password, user)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email] ?: return Tasks.forException(userNotFound())
        if (account.password != password) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid.")
            )
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    fun signOut() {
        currentUser = null
    }

    /** No mail goes out; only an unknown email fails, as the real service does. */
    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (email in accounts) Tasks.forResult(null) else Tasks.forException(userNotFound())

    private fun userNotFound() =
        FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String) {

    @Volatile
    var isEmailVerified: Boolean = false
        private set

    fun sendEmailVerification(): Task<Void> {
        isEmailVerified = true
        return Tasks.forResult(null)
    }

    /** Accounts are never removed here, so the user always stays valid. */
    fun reload(): Task<Void> = Tasks.forResult(null)
}

class AuthResult internal constructor(val user: FirebaseUser?)

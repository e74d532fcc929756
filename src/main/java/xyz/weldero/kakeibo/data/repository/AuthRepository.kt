/*
 * Declares the login, registration, logout and password-reset contract; all four suspend, and
 * every one except logout returns an AuthFirebaseResponseDM.
 */
package xyz.weldero.kakeibo.data.repository

import xyz.weldero.kakeibo.domain.model.AuthFirebaseResponseDM

interface AuthRepository {
    suspend fun login(email: String, password: String): AuthFirebaseResponseDM
    suspend fun register(email: String, password: String): AuthFirebaseResponseDM
    suspend fun logout()
    suspend fun resetPassword(email: String): AuthFirebaseResponseDM
}

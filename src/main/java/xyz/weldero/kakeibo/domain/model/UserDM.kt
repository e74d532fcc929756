/*
 * Holds a user record with a default for every field; userType stores a UserType's string value.
 */
package xyz.weldero.kakeibo.domain.model

import com.google.firebase.Timestamp

data class UserDM(
    val id: String? = null,
    val email: String = "",
    val userType: String = UserType.GENERAL.value,
    val verified: Boolean = false,
    val createdAt: Timestamp? = null,
    val sessionVersion: Long = 1L
)

/*
 * Closed set of auth outcomes, so a when over them can be exhaustive; only UnknownError carries
 * data, a nullable message.
 */
package xyz.weldero.kakeibo.domain.model

sealed class AuthFirebaseResponseDM {
    data object Success : AuthFirebaseResponseDM()
    data object InvalidCredentials : AuthFirebaseResponseDM()
    data object EmailNotVerified : AuthFirebaseResponseDM()
    data object UserAlreadyExists : AuthFirebaseResponseDM()
    data object NetworkError : AuthFirebaseResponseDM()
    data class UnknownError(val message: String?) : AuthFirebaseResponseDM()
}

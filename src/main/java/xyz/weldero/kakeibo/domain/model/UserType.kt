/*
 * Lists account tiers, each with its stored string form.
 */
package xyz.weldero.kakeibo.domain.model

enum class UserType(val value: String) {
    GENERAL("GENERAL"),
    PREMIUM("PREMIUM");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "premium" or unknown text yields GENERAL.
         */
        fun fromNameToUserType(value: String): UserType =
            entries.firstOrNull { it.value == value } ?: GENERAL
    }
}

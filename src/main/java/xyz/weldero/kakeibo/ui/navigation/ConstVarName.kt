/*
 * Compile-time string constants for the license and privacy page locations.
 */
package xyz.weldero.kakeibo.ui.navigation

const val LICENSE = "https://app-docs.example/kakeibo/license.html"

const val PRIVACY = "https://app-docs.example/kakeibo/privacy.html"

/*
 * Pairs a title with a description for one privacy policy entry.
 */
package xyz.weldero.kakeibo.ui.about

data class PrivacyPolicyItem(val title: String, val description: String)

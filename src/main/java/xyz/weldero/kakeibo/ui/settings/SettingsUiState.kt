/*
 * Holds an immutable snapshot of settings values, where currentDeviceId may be absent.
 */
package xyz.weldero.kakeibo.ui.settings

data class SettingsUiState(
    val category: Int,
    val currentDeviceId: String? = null,
    val isNotificationEnabled: Boolean
)

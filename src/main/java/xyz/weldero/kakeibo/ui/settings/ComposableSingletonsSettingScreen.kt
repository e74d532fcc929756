/*
 * Holds the Settings screen's fixed Compose content as lambdas stored in vals. Each lambda is
 * created once, when the object initialises, and reused by every caller.
 */
package xyz.weldero.kakeibo.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingScreen {
  /**
   * RowScope receivers match the content slot of Material 3 buttons, so these can be passed
   * straight in as button content.
   */
  internal val mergeLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Merge") }

  internal val replaceAllLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Replace All") }

  /**
   * Plain no-receiver lambdas, which suit dialog slots such as the title and text of an
   * AlertDialog.
   */
  internal val importDialogTitle: @Composable (() -> Unit) = @Composable { Text("Import Data") }

  internal val importDialogText: @Composable (() -> Unit) = @Composable { Text("Choose how to import the data.") }

  internal val importLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Import") }

  internal val exportLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Export") }

  /**
   * Uses the theme's error colour; screen readers announce the contentDescription.
   */
  internal val logoutDeviceIcon: @Composable (() -> Unit) = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.Logout,
      contentDescription = "Logout device",
      tint = MaterialTheme.colorScheme.error,
    )
  }
}

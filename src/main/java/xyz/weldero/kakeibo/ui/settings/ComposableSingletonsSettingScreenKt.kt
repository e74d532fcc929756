package xyz.weldero.kakeibo.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so it is built once as a val and reused rather than recreated on
 * every composition.
 */
internal object ComposableSingletonsSettingScreenKt {
  /**
   * The RowScope receiver lets these fill Row-based content slots.
   */
  internal val lambda65420102: @Composable (RowScope.() -> Unit) = @Composable { Text("Merge") }

  internal val lambda1028640008: @Composable (RowScope.() -> Unit) = @Composable { Text("Replace All") }

  internal val lambda1030886893: @Composable (() -> Unit) = @Composable { Text("Import Data") }

  internal val lambda634986802: @Composable (() -> Unit) = @Composable { Text("Choose how to import the data.") }

  internal val lambda898035506: @Composable (RowScope.() -> Unit) = @Composable { Text("Import") }

  internal val lambda500251376: @Composable (RowScope.() -> Unit) = @Composable { Text("Export") }

  /**
   * The tint is read from the current theme during composition, so it follows theme changes.
   */
  internal val lambda819874723: @Composable (() -> Unit) = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.Logout,
      contentDescription = "Logout device",
      tint = MaterialTheme.colorScheme.error,
    )
  }
}

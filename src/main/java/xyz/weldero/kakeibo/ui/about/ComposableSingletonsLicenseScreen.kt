/*
 * Holds the license screen's fixed content as lambdas stored in a singleton object, so each lambda
 * is created once when the object initializes and the same instance is reused on every use. Their
 * receivers decide where each can go: ColumnScope for a card body, RowScope for a button's
 * content, and no receiver for the navigation icon slot. None takes parameters or reads state, so
 * their text, icons and colors never change. The button's icon has a null content description
 * because the text next to it already labels the button.
 */
package xyz.weldero.kakeibo.ui.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared content lambdas used by the license screen.
 */
internal object ComposableSingletonsLicenseScreen {
  /** Body of the third-party credits card. */
  internal val creditsCardContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement =
        Arrangement.spacedBy(8.dp)) {
      // The explicit fontWeight and color override the values that titleMedium would otherwise
      // supply.
      Text(
        text = "Third-party credits",
        fontWeight = FontWeight.SemiBold,
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
      )
      // The 8 dp spacedBy arrangement on the column puts the gap between this text and the title,
      // so no Spacer is needed.
      Text(
        text =
            "This app uses some third-party icons. The following attributions are provided according to their license requirements.",
        style = MaterialTheme.typography.bodySmall,
        color = Color.LightGray
      )
    }
  }

  /** Close icon shown as the navigation icon. */
  internal val closeIconContent: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Back",
      tint = Color.White
    )
  }

  /** Content of the button opening the full credits page. */
  internal val openCreditsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.OpenInNew,
      contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text("Open Full Credits Page")
  }
}

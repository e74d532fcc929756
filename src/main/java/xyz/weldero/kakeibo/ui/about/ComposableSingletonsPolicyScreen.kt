/*
 * Holds the privacy screen's fixed content as lambdas stored in a singleton object, so each is
 * built once and reused. One is a RowScope button label, one is a ColumnScope card body, and one
 * is a LazyItemScope lambda that emits PrivacyIntroCard as an item in a lazy list.
 */
package xyz.weldero.kakeibo.ui.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared content lambdas used by the privacy policy screen.
 */
internal object ComposableSingletonsPolicyScreen {
  /** Content of the button opening the full privacy policy. */
  internal val openPolicyButtonContent: @Composable RowScope.() -> Unit = {
    Text("Open Full Privacy Policy")
  }

  /** Body of the privacy intro card. */
  internal val privacyIntroCardContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement =
        Arrangement.Top) {
      // The column uses Arrangement.Top, which adds no spacing of its own, so any gap between its
      // children must come from the Spacer.
      Text(
        text = "Your privacy matters",
        fontWeight = FontWeight.SemiBold,
        color = Color.White
      )
      // Without this 4 dp spacer the heading and body text would sit directly against each other.
      Spacer(modifier = Modifier.height(4.dp))
      // The body is a fixed English string in bodySmall style.
      Text(
        text =
            "This screen gives a quick overview of how the app handles your data. You can open the full hosted privacy policy below for complete details.",
        style = MaterialTheme.typography.bodySmall,
        color = Color.LightGray
      )
    }
  }

  /** List item showing the privacy intro card. */
  internal val privacyIntroItem: @Composable LazyItemScope.() -> Unit = {
    PrivacyIntroCard()
  }
}

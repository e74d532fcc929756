/*
 * Draws the help and support page: the shared about header with a back action, then two tappable
 * cards that lead to the licenses and privacy pages. HelpSupportScreen only passes its three
 * callbacks down. HelpSupportRow turns each callback into a card click and holds no state of its
 * own.
 */
package xyz.weldero.kakeibo.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.weldero.kakeibo.ui.theme.adaptiveGradient
import xyz.weldero.kakeibo.ui.theme.cardBackgroundColor

/**
 * Navigation is left to the caller, as on the other about screens.
 */
@Composable
fun HelpSupportScreen(
    padding: PaddingValues,
    onBackClick: () -> Unit,
    onLicenseClick: () -> Unit,
    onPrivacyClick: () -> Unit
) {
    // The background comes before both paddings, so the gradient fills the whole screen, including
    // the area under the system bars. The caller's padding and the 8 dp margin then keep the
    // content inside that area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = adaptiveGradient())
            .padding(padding)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // AboutSectionHeader is declared in LicenseScreen.kt, so this page and the licenses page
        // share the same back row.
        AboutSectionHeader(
            title = "Help & Support",
            onBackClicked = onBackClick
        )
        HelpSupportRow(
            title = "Licenses",
            description = "Third-party libraries used by the app and their credits.",
            onClick = onLicenseClick
        )
        HelpSupportRow(
            title = "Privacy Policy",
            description = "How the app stores, syncs and uses your data.",
            onClick = onPrivacyClick
        )
    }
}

@Composable
fun HelpSupportRow(title: String, description: String, onClick: () -> Unit) {
    // clickable sits on the Card's own modifier, so a tap anywhere on the card counts, not only on
    // the arrow.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackgroundColor)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the two texts the width left beside the arrow, so a long
            // description wraps instead of pushing the icon off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = description,
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The arrow is decorative, so it has no content description; the card's texts already
            // say where it leads.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = Color.White
            )
        }
    }
}

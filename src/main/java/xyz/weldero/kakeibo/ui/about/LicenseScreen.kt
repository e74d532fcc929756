/*
 * Lists the libraries the app credits and links to their full license texts. attributionItems is a
 * fixed list that LicenseScreen shows in a LazyColumn, with one AttributionRow per item, below a
 * credits card. A button at the end of the list hands control to the caller through onOpenLicense.
 * AboutSectionHeader is also used by the help page and draws the title bar with its back action.
 */
package xyz.weldero.kakeibo.ui.about

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
 * Only work the app ships with; the full texts are on the page behind onOpenLicense.
 */
val attributionItems = listOf(
    AttributionItem(
        title = "Jetpack Compose and AndroidX",
        creator = "Google, Apache License 2.0",
        url = "https://developer.android.com/jetpack/androidx"
    ),
    AttributionItem(
        title = "Room",
        creator = "Google, Apache License 2.0",
        url = "https://developer.android.com/jetpack/androidx/releases/room"
    ),
    AttributionItem(
        title = "WorkManager",
        creator = "Google, Apache License 2.0",
        url = "https://developer.android.com/jetpack/androidx/releases/work"
    ),
    AttributionItem(
        title = "Koin",
        creator = "Kotzilla and contributors, Apache License 2.0",
        url = "https://insert-koin.io"
    ),
    AttributionItem(
        title = "exp4j",
        creator = "Frank Asseg, Apache License 2.0",
        url = "https://www.objecthunter.net/exp4j"
    ),
    AttributionItem(
        title = "Kotlin Coroutines",
        creator = "JetBrains, Apache License 2.0",
        url = "https://github.com/Kotlin/kotlinx.coroutines"
    )
)

/**
 * The back row of the about screens. Going back is left to the caller.
 */
@Composable
fun AboutSectionHeader(
    title: String,
    onBackClicked: () -> Unit
) {
    // The bar takes the card colour, as the close icon and the title are drawn white.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardBackgroundColor
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A tap calls onBackClicked directly; the header holds no state.
            IconButton(
                onClick = onBackClicked,
                content = ComposableSingletonsLicenseScreen.closeIconContent
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = title,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

@Composable
fun LicenseScreen(
    padding: PaddingValues,
    onOpenLicense: () -> Unit,
    onBackClick: () -> Unit
) {
    // Uses Arrangement.Top with explicit spacers, unlike the help page's spacedBy. The 12 dp
    // Spacer sets the gap below the header, and the list spaces its own items.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = adaptiveGradient())
            .padding(padding)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AboutSectionHeader(
            title = "Licenses",
            onBackClicked = onBackClick
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The LazyColumn is the only part that scrolls, so the header stays in place while the
        // credits, rows and button move beneath it.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // The card only sets width, shape and colour; its content is passed in as a
                // ready-made value.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = cardBackgroundColor),
                    content = ComposableSingletonsLicenseScreen.creditsCardContent
                )
            }
            // Adds one row per item, in list order. No key is given, so rows are identified by
            // their position.
            items(attributionItems) { item ->
                AttributionRow(item = item)
            }
            // The spacer and the button share one lazy item, so the gap above the button is the
            // list's 12 dp plus this 16 dp, 28 dp in all.
            item {
                Spacer(modifier = Modifier.height(16.dp))
                // An OutlinedButton given filled button colours and a faint border, drawn in the
                // card colour at 45% alpha.
                OutlinedButton(
                    onClick = onOpenLicense,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = cardBackgroundColor,
                        contentColor = Color.White
                    ),
                    border = BorderStroke(1.dp, cardBackgroundColor.copy(alpha = 0.45f)),
                    content = ComposableSingletonsLicenseScreen.openCreditsButtonContent
                )
            }
        }
    }
}

@Composable
fun AttributionRow(item: AttributionItem) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackgroundColor)
    ) {
        // Shows the title, then the creator and url in the smaller grey style, with the 4 dp gap
        // only between the title and the creator.
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = item.title,
                color = Color.White,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = item.creator,
                color = Color.LightGray,
                style = MaterialTheme.typography.bodySmall
            )
            // The url is plain Text, and the row has no click handler; the only way out of this
            // page to a license is the button at the end of the list.
            Text(
                text = item.url,
                color = Color.LightGray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

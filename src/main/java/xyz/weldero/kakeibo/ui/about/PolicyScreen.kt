/*
 * Renders a privacy policy screen in Compose. A fixed list of title and description entries is
 * shown as cards in a scrolling list, placed under a header with a back action. An intro card
 * comes before the entries, and a button after them hands control to the caller to open the full
 * policy. The screen holds no state of its own: it reads only the module-level list and theme
 * helpers, and leaves navigation to the caller through its two callbacks.
 */
package xyz.weldero.kakeibo.ui.about

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import xyz.weldero.kakeibo.ui.theme.adaptiveGradient
import xyz.weldero.kakeibo.ui.theme.cardBackgroundColor

/**
 * The entries appear in declaration order, one card each, because the list is passed straight to
 * the lazy list with no filtering or sorting. Adding, removing or reordering an entry here changes
 * the screen directly.
 */
val privacyPolicyItems = listOf(
    PrivacyPolicyItem(
        title = "Information We Collect",
        description = "The app may store information such as account details, app preferences, expense records, categories, loan-related data, and profile image settings."
    ),
    PrivacyPolicyItem(
        title = "How Your Data Is Stored",
        description = "Most app data is stored locally on your device. If you use account or sync features, some information may also be stored securely using backend services such as Firebase."
    ),
    PrivacyPolicyItem(
        title = "Profile Images",
        description = "If you choose a profile image, the selected image may be copied into the app's internal storage so it remains available even if the original gallery image is deleted."
    ),
    PrivacyPolicyItem(
        title = "Permissions",
        description = "The app may let you pick an image using the system picker. This does not require broad media access. Additional permissions, if ever needed, will only be requested when necessary."
    ),
    PrivacyPolicyItem(
        title = "Third-Party Services",
        description = "The app may use services such as Firebase Authentication and Cloud Firestore for login, backup, and sync features. These services may process data according to their own privacy policies."
    ),
    PrivacyPolicyItem(
        title = "How We Use Information",
        description = "Information is used to provide app features such as managing records, saving preferences, syncing data across devices where applicable, and improving app reliability."
    ),
    PrivacyPolicyItem(
        title = "Data Sharing",
        description = "Your personal data is not sold. Information is only shared when needed to provide app functionality or when required by law."
    ),
    PrivacyPolicyItem(
        title = "Data Security",
        description = "Reasonable steps are taken to protect data stored within the app and through connected services. However, no method of storage or transmission is completely secure."
    ),
    PrivacyPolicyItem(
        title = "Your Choices",
        description = "You may update or delete your app data from within the app. If you clear app data or uninstall the app, locally stored information may be removed from your device."
    ),
    PrivacyPolicyItem(
        title = "Changes to This Policy",
        description = "This Privacy Policy may be updated from time to time. Any changes will be reflected in the app or on the hosted policy page."
    )
)

@Composable
fun PrivacyPolicyScreen(
    padding: PaddingValues,
    onOpenFullPrivacyPolicy: () -> Unit,
    onBackClicked: () -> Unit
) {

    // The caller's padding is applied after the gradient background. The gradient therefore fills
    // the whole area behind any insets the caller passes, while the content sits inside them. The
    // extra 8.dp is an inner margin on top of that.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = adaptiveGradient())
            .padding(padding)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header sits in the outer Column rather than in the LazyColumn, so it stays fixed
        // while the policy cards scroll beneath it.
        AboutSectionHeader(
            title = "Privacy Policy",
            onBackClicked = onBackClicked
        )
        Spacer(modifier = Modifier.height(12.dp))
        // spacedBy puts 12.dp between every pair of adjacent items: the intro card, each policy
        // row and the final button item. The button item also starts with its own 16.dp spacer, so
        // the button ends up 28.dp below the last policy card.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                PrivacyIntroCard()
            }
            // No key is given, so rows are identified by position. Inserting an entry in the
            // middle of the list shifts the identity of every row after it.
            items(privacyPolicyItems) { item ->
                PrivacyPolicyRow(item = item)
            }
            item {
                Spacer(modifier = Modifier.height(16.dp))
                // buttonColors is passed here instead of the outlined defaults, so the button is
                // filled with the card colour and not left transparent. The border uses the same
                // colour at 45% alpha, which keeps the outline subtle against the fill.
                OutlinedButton(
                    onClick = onOpenFullPrivacyPolicy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = cardBackgroundColor,
                        contentColor = Color.White
                    ),
                    border = BorderStroke(1.dp, cardBackgroundColor.copy(alpha = 0.45f))
                ) {
                    Text("View Full Privacy Policy")
                }
            }
        }
    }
}

@Composable
fun PrivacyIntroCard() {
    // The intro card uses the same shape, width and container colour as the policy rows, so it
    // reads as the first entry of the list.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackgroundColor)
    ) {
        Text(
            text = "Your privacy matters. This policy explains what information the app may collect, store, and use.",
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White,
            modifier = Modifier.padding(16.dp)
        )
    }
}

@Composable
fun PrivacyPolicyRow(item: PrivacyPolicyItem) {
    // Each row stacks the title above the description with a 4.dp gap. The title is white and
    // semibold, and the description is light gray in the smaller body style, which sets the two
    // apart on the shared card colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackgroundColor)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.title,
                color = Color.White,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = item.description,
                color = Color.LightGray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

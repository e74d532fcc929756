/*
 * Defines the three bottom-bar destinations and draws a compact bar that shows them in a row and
 * navigates between them. Each entry pairs a route string from Route with a label and an icon. The
 * bar reads the current back-stack entry to decide which entry is highlighted, so the highlight
 * follows navigation made from anywhere, not just taps on the bar. Tapping an entry navigates
 * while keeping the back stack rooted at the home route.
 */
package xyz.weldero.kakeibo.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

/**
 * Sealed, so the set of bar entries is closed; each object's route must match the destination's
 * route string exactly, or that entry is never shown as selected.
 */
sealed class BottomBarItem(
    val route: String,
    val label: String,
    val icon: ImageVector
) {
    object Home : BottomBarItem(Route.Home.route, "Home", Icons.Default.Home)
    object Chart : BottomBarItem(Route.Chart.route, "Chart", Icons.Default.BarChart)
    object Settings : BottomBarItem(Route.Settings.route, "Settings", Icons.Default.Settings)
}

@Composable
fun BottomNavigationBar(
    navController: NavHostController,
) {
    // The order of this list is the left-to-right order of the entries on screen.
    val items = listOf(
        BottomBarItem.Home,
        BottomBarItem.Chart,
        BottomBarItem.Settings,
    )
    // Delegated state makes the bar recompose whenever the back stack changes; before any
    // destination exists the entry is null, so selectedRoute is null and no entry is highlighted.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val selectedRoute = navBackStackEntry?.destination?.route

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding() // Handles system navigation bars in edge-to-edge
            .height(56.dp) // Compact height
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { item ->
                val isSelected = selectedRoute == item.route
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                    modifier = Modifier
                        .clickable {
                            // launchSingleTop stops a second copy of the destination when it is
                            // already on top. popUpTo home with saveState clears everything above
                            // home and saves its state, and restoreState brings that saved state
                            // back when the entry is tapped again.
                            navController.navigate(item.route) {
                                launchSingleTop = true
                                restoreState = true
                                popUpTo(Route.Home.route) { saveState = true }
                            }
                        }
                        .padding(vertical = 4.dp)
                ) {
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.label,
                        tint = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(22.dp) // Slightly smaller icon
                    )
                    Text(
                        text = item.label,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

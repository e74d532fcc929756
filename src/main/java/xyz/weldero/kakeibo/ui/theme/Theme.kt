package xyz.weldero.kakeibo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Light scheme around the app's teal blue 0xFF00668B, the colour the screens and the splash already
 * draw with.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF00668B),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFC4E7FF),
    onPrimaryContainer = Color(0xFF001E2C),
    secondary = Color(0xFF4E616D),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD1E5F4),
    onSecondaryContainer = Color(0xFF0A1E28),
    background = Color(0xFFF6FAFE),
    onBackground = Color(0xFF171C1F),
    surface = Color(0xFFF6FAFE),
    onSurface = Color(0xFF171C1F),
    surfaceVariant = Color(0xFFDCE3E9),
    onSurfaceVariant = Color(0xFF40484D),
    outline = Color(0xFF71787D)
)

/**
 * Fill of the info cards, which draw white text on it.
 */
val cardBackgroundColor = Color(0xFF00668B)

@Composable
fun KakeiboTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}

/**
 * Screen background: from the primary container down to the background colour, so text in
 * onBackground stays readable over the whole height.
 */
@Composable
fun adaptiveGradient(): Brush = Brush.verticalGradient(
    listOf(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.background)
)

/**
 * The primary colour of the theme in force: a Surface in it takes onPrimary as content colour, so
 * untinted text on it is readable too.
 */
@Composable
fun getCardBackgroundColor(): Color = MaterialTheme.colorScheme.primary

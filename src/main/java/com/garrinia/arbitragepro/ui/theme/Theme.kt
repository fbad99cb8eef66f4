/*
 * Defines the app's Compose theme: paired light and dark Material color schemes, a matching pair
 * of verdict color sets, and a typography tweak. ArbitrageTheme picks one of each from the system
 * dark-mode flag. It exposes the verdict set through LocalVerdictColors and the rest through
 * MaterialTheme, so screens read colors from those two sources rather than from the private values
 * here.
 */
package com.garrinia.arbitragepro.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Brand is the light scheme's primary and BrandLight the dark scheme's primary, so changing either
 * affects only one mode.
 */
private val Brand = Color(0xFF1E3A6E)
private val BrandLight = Color(0xFF9DB8F0)

private val LightColors = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8E2F7),
    onPrimaryContainer = Color(0xFF071A3D),
    secondary = Color(0xFF8A5A00),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE3B5),
    onSecondaryContainer = Color(0xFF2B1800),
    tertiary = Color(0xFF1F5C8B),
    tertiaryContainer = Color(0xFFD3E4F7),
    background = Color(0xFFF7F9FC),
    onBackground = Color(0xFF141B2B),
    surface = Color(0xFFF7F9FC),
    onSurface = Color(0xFF141B2B),
    surfaceVariant = Color(0xFFDDE3EE),
    onSurfaceVariant = Color(0xFF424A5A),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF1F4F9),
    surfaceContainer = Color(0xFFEBEFF6),
    surfaceContainerHigh = Color(0xFFE4E9F2),
    outline = Color(0xFF727A8C),
    outlineVariant = Color(0xFFC3CAD8),
    error = Color(0xFFB3261E),
)

/**
 * Uses the same slots as LightColors; slots set in one scheme but not the other would fall back to
 * Material defaults in that mode only.
 */
private val DarkColors = darkColorScheme(
    primary = BrandLight,
    onPrimary = Color(0xFF0A2350),
    primaryContainer = Color(0xFF223F73),
    onPrimaryContainer = Color(0xFFD8E2F7),
    secondary = Color(0xFFF5BD5B),
    onSecondary = Color(0xFF452B00),
    secondaryContainer = Color(0xFF633F00),
    onSecondaryContainer = Color(0xFFFFDDB0),
    tertiary = Color(0xFF9CCAF5),
    tertiaryContainer = Color(0xFF00497A),
    background = Color(0xFF0E131C),
    onBackground = Color(0xFFDEE3EE),
    surface = Color(0xFF0E131C),
    onSurface = Color(0xFFDEE3EE),
    surfaceVariant = Color(0xFF404858),
    onSurfaceVariant = Color(0xFFC0C7D6),
    surfaceContainerLowest = Color(0xFF090D14),
    surfaceContainerLow = Color(0xFF161C27),
    surfaceContainer = Color(0xFF1A202B),
    surfaceContainerHigh = Color(0xFF242B37),
    outline = Color(0xFF8A92A3),
    outlineVariant = Color(0xFF404858),
    error = Color(0xFFF2B8B5),
)

/**
 * The eleven colors are passed by position, so their order must match the VerdictColors
 * constructor; DarkVerdict follows the same order.
 */
private val LightVerdict = VerdictColors(
    Color(0xFF1E7B3A), Color(0xFFFFFFFF), Color(0xFFDDF2E3),
    Color(0xFF8A5A00), Color(0xFFFFFFFF), Color(0xFFFFEFD1),
    Color(0xFFB3261E), Color(0xFFFFFFFF), Color(0xFFFCE4E2),
    Color(0xFF1F5C8B), Color(0xFFE1ECF7),
)

private val DarkVerdict = VerdictColors(
    Color(0xFF7DD99A), Color(0xFF00391A), Color(0xFF13361F),
    Color(0xFFF5BD5B), Color(0xFF452B00), Color(0xFF3A2A0A),
    Color(0xFFF2B8B5), Color(0xFF601410), Color(0xFF3B1715),
    Color(0xFF9CCAF5), Color(0xFF14293B),
)

/**
 * LightVerdict is the default when no provider is present, such as content or previews outside
 * ArbitrageTheme. Being a static local, a new provided value recomposes the whole wrapped subtree;
 * that happens only when the dark-mode flag flips.
 */
val LocalVerdictColors = staticCompositionLocalOf { LightVerdict }

/**
 * Starts from Material's default Typography and makes only these five styles SemiBold; every other
 * style keeps its default weight.
 */
private val AppTypography: Typography =
    Typography().let { base ->
        base.copy(
            headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
            headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
            titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold),
            titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
        )
    }

/** Large bold style for money amounts. */
val MoneyStyle = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)

@Composable
fun ArbitrageTheme(
    content: @Composable () -> Unit,
) {
    // Both choices below use this one flag, so the Material scheme and the verdict colors always
    // switch modes together.
    val useDarkTheme = isSystemInDarkTheme()
    val colors = if (useDarkTheme) DarkColors else LightColors
    val verdictColors = if (useDarkTheme) DarkVerdict else LightVerdict

    // The provider wraps MaterialTheme so that content sees both the verdict colors and the
    // Material theme.
    CompositionLocalProvider(LocalVerdictColors provides verdictColors) {
        MaterialTheme(
            colorScheme = colors,
            typography = AppTypography,
            content = content,
        )
    }
}

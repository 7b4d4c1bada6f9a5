/*
 * Defines the app's lime-and-ink palette, a light Material 3 color scheme and a type scale, and
 * BelsarixTheme applies both to whatever content it wraps.
 */
package app.belsarix.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Colors are 0xAARRGGBB literals, and these all use alpha FF, so they are fully opaque.
 */
val lime = Color(0xFFBFFF32)
val limeDeep = Color(0xFF8FDB00)
val limeWash = Color(0xFFF0FFCF)
val ink = Color(0xFF0A0C08)
val mute = Color(0xFF6C7365)
val paper = Color(0xFFFFFFFF)
val chalk = Color(0xFFF5F7EF)
/**
 * Line is ink at alpha 0x1A, about 10% opacity.
 */
val line = Color(0x1A0A0C08)

/**
 * Primary surfaces are ink with lime content on them, which inverts the secondary pairing.
 */
private val scheme = lightColorScheme(
    primary = ink,
    secondary = lime,
    background = paper,
    surface = paper,
    surfaceVariant = chalk,
    outline = line,
    onPrimary = lime,
    onSecondary = ink,
    onBackground = ink,
    onSurface = ink,
    onSurfaceVariant = mute,
)

/**
 * Larger styles use negative letter spacing to tighten text, while labelSmall uses positive
 * spacing. Text styles not set here keep the Typography defaults.
 */
private val type = Typography(
    displayLarge = TextStyle(fontSize = 56.sp, fontWeight = FontWeight.Medium, letterSpacing = (-2).sp),
    headlineMedium = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Medium, letterSpacing = (-1).sp),
    titleMedium = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium, letterSpacing = (-0.4).sp),
    bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, letterSpacing = (-0.2).sp),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.4.sp),
)

@Composable
fun BelsarixTheme(content: @Composable () -> Unit) {
    // Composables inside content read these colors and text styles through MaterialTheme, and
    // color roles not passed to lightColorScheme keep its default light values.
    MaterialTheme(colorScheme = scheme, typography = type, content = content)
}

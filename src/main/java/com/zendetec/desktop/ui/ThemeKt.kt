/*
 * Builds the app's color palettes, one light and one dark for each console, and applies them to a
 * Compose UI. PerfectBoyTheme first picks a palette by console and brightness. It then picks that
 * console's accent set and maps both onto a Material 3 color scheme. The palette reaches
 * descendants through LocalColorScheme, while Material components read MaterialTheme. isDark turns
 * a ThemeMode into the Boolean that PerfectBoyTheme takes, so callers resolve the mode first and
 * pass the result in.
 */
package com.zendetec.desktop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.zendetec.desktop.ConsoleType
import com.zendetec.desktop.ThemeMode

/**
 * Base light palette, used for GBA. It is also the fallback value of LocalColorScheme and the
 * source that every other light variant copies.
 */
private val LightColorScheme = AppColors(
    dark = false,
    background = Color(0xFFF3F5EF),
    surface = Color.White,
    surfaceMuted = Color(0xFFF1F4F1),
    ink = Color(0xFF1D3025),
    muted = Color(0xFF68766C),
    faint = Color(0xFF839087),
    accent = Color(0xFF426B55),
    danger = Color(0xFFAB2944),
    divider = Color(0x14000000),
    errorContainer = Color(0xFFFFE8E3),
    onErrorContainer = Color(0xFF8A3327),
    placeholder = Color(0xFFB9C4BB),
)

/**
 * Base dark palette, used for GBA and copied by every dark variant. Its divider is white at low
 * alpha where the light one is black at low alpha, so dividers lighten the surface here instead of
 * darkening it.
 */
private val DarkColorScheme = AppColors(
    dark = true,
    background = Color(0xFF121614),
    surface = Color(0xFF1C211E),
    surfaceMuted = Color(0xFF181D1A),
    ink = Color(0xFFE3EAE5),
    muted = Color(0xFF9AA79E),
    faint = Color(0xFF6F7C73),
    accent = Color(0xFF8CC3A2),
    danger = Color(0xFFFF8A9B),
    divider = Color(0x1FFFFFFF),
    errorContainer = Color(0xFF4A2420),
    onErrorContainer = Color(0xFFFFDAD3),
    placeholder = Color(0xFF3E4842),
)

/**
 * A static local recomposes the whole provided subtree when its value changes, not only the
 * readers. Code that reads it outside PerfectBoyTheme gets LightColorScheme.
 */
val LocalColorScheme = staticCompositionLocalOf { LightColorScheme }

/**
 * Each console variant copies the GBA scheme of the same brightness, so any field it leaves out
 * keeps the GBA value. For example, GBC light keeps white surface and the GBA danger,
 * errorContainer and onErrorContainer colors.
 */
private val GbcLightColorScheme = LightColorScheme.copy(
    background = Color(0xFFF8F3EE),
    surfaceMuted = Color(0xFFF6EFE8),
    ink = Color(0xFF33221A),
    muted = Color(0xFF7A685C),
    faint = Color(0xFF958275),
    accent = Color(0xFFB8520F),
    placeholder = Color(0xFFD6C5B8),
)

/**
 * Unlike the GBC light variant, this one replaces surface as well. It still keeps danger,
 * errorContainer and onErrorContainer from DarkColorScheme.
 */
private val GbcDarkColorScheme = DarkColorScheme.copy(
    background = Color(0xFF16120F),
    surface = Color(0xFF221B16),
    surfaceMuted = Color(0xFF1C1612),
    ink = Color(0xFFF2E7DF),
    muted = Color(0xFFB09F93),
    faint = Color(0xFF7F6F64),
    accent = Color(0xFFFFA35C),
    placeholder = Color(0xFF4B3F36),
)

/**
 * NES is the only light variant that also replaces danger, errorContainer and onErrorContainer, so
 * its error colors differ from the GBA ones.
 */
private val NesLightColorScheme = LightColorScheme.copy(
    background = Color(0xFFFBF4F2),
    surfaceMuted = Color(0xFFF6EAE7),
    ink = Color(0xFF2A1418),
    muted = Color(0xFF7A5A5E),
    faint = Color(0xFF9C8487),
    accent = Color(0xFFD42A3C),
    danger = Color(0xFF9E1F4F),
    errorContainer = Color(0xFFFCE4EC),
    onErrorContainer = Color(0xFF7A1840),
    placeholder = Color(0xFFE3CFCB),
)

/**
 * Like the NES light variant, this replaces the danger and error-container colors as well as the
 * surfaces and text tones.
 */
private val NesDarkColorScheme = DarkColorScheme.copy(
    background = Color(0xFF1C0D10),
    surface = Color(0xFF2B1518),
    surfaceMuted = Color(0xFF231114),
    ink = Color(0xFFF7E9E6),
    muted = Color(0xFFC9A9AB),
    faint = Color(0xFF8E7376),
    accent = Color(0xFFFF7A6B),
    danger = Color(0xFFFF8FB0),
    errorContainer = Color(0xFF4A1A2C),
    onErrorContainer = Color(0xFFFFD9E4),
    placeholder = Color(0xFF4A3033),
)

/**
 * Keeps the white surface and the GBA danger, errorContainer and onErrorContainer colors, as GBC
 * light does.
 */
private val JarLightColorScheme = LightColorScheme.copy(
    background = Color(0xFFF1F6F5),
    surfaceMuted = Color(0xFFEDF4F2),
    ink = Color(0xFF13302D),
    muted = Color(0xFF5E7572),
    faint = Color(0xFF7D908D),
    accent = Color(0xFF0E7C72),
    placeholder = Color(0xFFB3C8C5),
)

/**
 * Replaces the surfaces and text tones but keeps the three error colors from DarkColorScheme.
 */
private val JarDarkColorScheme = DarkColorScheme.copy(
    background = Color(0xFF101615),
    surface = Color(0xFF1A2120),
    surfaceMuted = Color(0xFF161C1B),
    ink = Color(0xFFE1ECEA),
    muted = Color(0xFF96AAA7),
    faint = Color(0xFF6B7D7A),
    accent = Color(0xFF5FD4C4),
    placeholder = Color(0xFF3A4A48),
)

/**
 * Every field except lightSecondary is read only when the dark Material scheme is built, so these
 * tones are set against dark backgrounds.
 */
private val GbaAccentColors = AccentColors(
    onPrimary = Color(0xFF0E2A1B),
    primaryContainer = Color(0xFF2C4A3A),
    onPrimaryContainer = Color(0xFFCDE9D7),
    secondary = Color(0xFFA9C79A),
    secondaryContainer = Color(0xFF34442E),
    onSecondaryContainer = Color(0xFFD9EBCB),
    surfaceVariant = Color(0xFF2A302C),
    surfaceContainerHigh = Color(0xFF232925),
    outline = Color(0xFF5B665F),
    outlineVariant = Color(0xFF3A423D),
    lightSecondary = Color(0xFFC0D9A8),
)

private val GbcAccentColors = AccentColors(
    onPrimary = Color(0xFF3B1A00),
    primaryContainer = Color(0xFF5C3314),
    onPrimaryContainer = Color(0xFFFFDCC2),
    secondary = Color(0xFFE8BF9A),
    secondaryContainer = Color(0xFF4B3828),
    onSecondaryContainer = Color(0xFFF6DEC8),
    surfaceVariant = Color(0xFF312823),
    surfaceContainerHigh = Color(0xFF2B231E),
    outline = Color(0xFF6D5E53),
    outlineVariant = Color(0xFF433830),
    lightSecondary = Color(0xFFF5C9A2),
)

/**
 * Here lightSecondary equals secondary, so NES uses the same secondary in both modes.
 */
private val NesAccentColors = AccentColors(
    onPrimary = Color(0xFF4D0A12),
    primaryContainer = Color(0xFF7E1420),
    onPrimaryContainer = Color(0xFFFFDAD5),
    secondary = Color(0xFFE8A9A2),
    secondaryContainer = Color(0xFF4A2A2E),
    onSecondaryContainer = Color(0xFFFADCD8),
    surfaceVariant = Color(0xFF3A2226),
    surfaceContainerHigh = Color(0xFF331B1F),
    outline = Color(0xFF7A5C60),
    outlineVariant = Color(0xFF4F3438),
    lightSecondary = Color(0xFFE8A9A2),
)

/**
 * Unlike the other consoles, JAR's lightSecondary is darker than its dark-mode secondary.
 */
private val JarAccentColors = AccentColors(
    onPrimary = Color(0xFF00302B),
    primaryContainer = Color(0xFF1E4D48),
    onPrimaryContainer = Color(0xFFBDEFE7),
    secondary = Color(0xFF9DCDC5),
    secondaryContainer = Color(0xFF2A4743),
    onSecondaryContainer = Color(0xFFCDEBE6),
    surfaceVariant = Color(0xFF273130),
    surfaceContainerHigh = Color(0xFF202827),
    outline = Color(0xFF576866),
    outlineVariant = Color(0xFF364341),
    lightSecondary = Color(0xFF4A6A66),
)

/**
 * SYSTEM asks the platform for its setting, which is why this function must be called from
 * composable code. The when covers every ThemeMode, so a new mode will not compile until it is
 * mapped here.
 */
@Composable
fun isDark(mode: ThemeMode): Boolean {
    return when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
}

@Composable
fun PerfectBoyTheme(
    isDark: Boolean,
    activeConsole: ConsoleType = ConsoleType.GBA,
    content: @Composable () -> Unit
) {
    // Picks the palette by console and then by brightness. For example, NES with isDark true gives
    // NesDarkColorScheme. Because the when covers every console, adding a ConsoleType requires
    // both a light and a dark palette here.
    val colorScheme = when (activeConsole) {
        ConsoleType.GBA -> if (isDark) DarkColorScheme else LightColorScheme
        ConsoleType.GBC -> if (isDark) GbcDarkColorScheme else GbcLightColorScheme
        ConsoleType.NES -> if (isDark) NesDarkColorScheme else NesLightColorScheme
        ConsoleType.JAR -> if (isDark) JarDarkColorScheme else JarLightColorScheme
    }

    // The accent set depends only on the console, not on brightness. In light mode only its
    // lightSecondary field is used.
    val accentColors = when (activeConsole) {
        ConsoleType.GBA -> GbaAccentColors
        ConsoleType.GBC -> GbcAccentColors
        ConsoleType.NES -> NesAccentColors
        ConsoleType.JAR -> JarAccentColors
    }

    // Material color scheme derived from the console palette; unset roles keep Material defaults
    val materialColors = if (isDark) {
        // surfaceContainer and surfaceContainerLow both map to the plain surface, so low
        // containers look the same as the page surface. surfaceContainerHighest reuses
        // surfaceVariant, so the two roles always share one color.
        androidx.compose.material3.darkColorScheme(
            primary = colorScheme.accent,
            onPrimary = accentColors.onPrimary,
            primaryContainer = accentColors.primaryContainer,
            onPrimaryContainer = accentColors.onPrimaryContainer,
            secondary = accentColors.secondary,
            secondaryContainer = accentColors.secondaryContainer,
            onSecondaryContainer = accentColors.onSecondaryContainer,
            background = colorScheme.background,
            onBackground = colorScheme.ink,
            surface = colorScheme.surface,
            onSurface = colorScheme.ink,
            surfaceVariant = accentColors.surfaceVariant,
            onSurfaceVariant = colorScheme.muted,
            error = colorScheme.danger,
            outline = accentColors.outline,
            outlineVariant = accentColors.outlineVariant,
            surfaceContainer = colorScheme.surface,
            surfaceContainerHigh = accentColors.surfaceContainerHigh,
            surfaceContainerHighest = accentColors.surfaceVariant,
            surfaceContainerLow = colorScheme.surface
        )
    } else {
        // Of the AccentColors set, only lightSecondary is read in light mode, as secondary.
        androidx.compose.material3.lightColorScheme(
            primary = colorScheme.accent,
            secondary = accentColors.lightSecondary,
            background = colorScheme.background,
            onBackground = colorScheme.ink,
            surface = colorScheme.surface,
            onSurface = colorScheme.ink,
            error = colorScheme.danger,
            surfaceContainer = colorScheme.surface,
            surfaceContainerLow = colorScheme.surface
        )
    }

    // The palette is provided outside MaterialTheme, so content can read both LocalColorScheme and
    // MaterialTheme.colorScheme, and both come from the same console and brightness choice.
    androidx.compose.runtime.CompositionLocalProvider(
        LocalColorScheme provides colorScheme
    ) {
        MaterialTheme(
            colorScheme = materialColors,
            content = content
        )
    }
}

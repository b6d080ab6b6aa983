/*
 * Provides the app's light and dark looks, each in two forms that draw on one set of palette
 * constants: app-specific surface roles (IxtaViaSurfaceColors) and a Material 3 colour scheme.
 * There is also one shared typography. IxtaViaTheme takes a single darkTheme flag and picks the
 * matching pair. It publishes the surface roles through LocalIxtaViaColors and passes the scheme
 * and typography to MaterialTheme, so content under it can read either API. Composables read the
 * roles through axThemeColors. Outside the theme, that read falls back to the light set.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ── Palette ────────────────────────────────────────────────────────────────
// Champagne gold is the expressive accent; everything else is canvas, ink
// and quiet state colours.
//
// Light palette.
val StudioCanvasLight = Color(0xFFFAF9F7)
/**
 * Each Light constant has a Dark constant with the same role prefix. Many of them feed both the
 * surface roles and the Material scheme below, so changing one value recolours both APIs at once.
 */
val CardCoreLight = Color(0xFFFFFFFF)
val TrayLight = Color(0xFFF2F1ED)
val HairlineLight = Color(0xFFE5E7EB)
val HairlineStrongLight = Color(0xFFD5D9DF)
val InkLight = Color(0xFF1F2428)
val InkSecondaryLight = Color(0xFF4B545B)
val MutedLight = Color(0xFF767E85)
val ChampagneGoldLight = Color(0xFFA3864F)
val SoftGoldWashLight = Color(0xFFF7F1E5)
val OkLight = Color(0xFF3D6C53)
val OkSoftLight = Color(0xFFECF3EE)
val DangerLight = Color(0xFFA5443E)
val DangerSoftLight = Color(0xFFFBEDEB)

// Dark palette.
val StudioCanvasDark = Color(0xFF0E1012)
val CardCoreDark = Color(0xFF181B1F)
val TrayDark = Color(0xFF14171A)
val HairlineDark = Color(0xFF262B31)
val HairlineStrongDark = Color(0xFF343B43)
val InkDark = Color(0xFFE9EAEB)
val InkSecondaryDark = Color(0xFFBCC1C5)
val MutedDark = Color(0xFF929A9F)
val ChampagneGoldDark = Color(0xFFD8C08F)
val SoftGoldWashDark = Color(0xFF28241C)
val OkDark = Color(0xFF8EC4A5)
val OkSoftDark = Color(0xFF18261E)
val DangerDark = Color(0xFFE3918B)
val DangerSoftDark = Color(0xFF2B1A19)

/**
 * Maps the fourteen light constants one to one onto roles. It is also the default value of
 * LocalIxtaViaColors.
 */
private val LightSurfaceColors = IxtaViaSurfaceColors(
    canvas = StudioCanvasLight,
    core = CardCoreLight,
    tray = TrayLight,
    line = HairlineLight,
    lineStrong = HairlineStrongLight,
    ink = InkLight,
    inkSecondary = InkSecondaryLight,
    muted = MutedLight,
    gold = ChampagneGoldLight,
    goldSoft = SoftGoldWashLight,
    ok = OkLight,
    okSoft = OkSoftLight,
    danger = DangerLight,
    dangerSoft = DangerSoftLight,
)

/**
 * Dark counterpart of LightSurfaceColors with the same fourteen roles. A role set in one map must
 * be set in the other, or the two themes diverge.
 */
private val DarkSurfaceColors = IxtaViaSurfaceColors(
    canvas = StudioCanvasDark,
    core = CardCoreDark,
    tray = TrayDark,
    line = HairlineDark,
    lineStrong = HairlineStrongDark,
    ink = InkDark,
    inkSecondary = InkSecondaryDark,
    muted = MutedDark,
    gold = ChampagneGoldDark,
    goldSoft = SoftGoldWashDark,
    ok = OkDark,
    okSoft = OkSoftDark,
    danger = DangerDark,
    dangerSoft = DangerSoftDark,
)

/**
 * Static local: switching themes recomposes everything under the provider instead of tracking
 * individual reads, which suits a value that rarely changes. Reading it outside IxtaViaTheme
 * returns the light surfaces rather than failing.
 */
val LocalIxtaViaColors = staticCompositionLocalOf { LightSurfaceColors }

/** Surface roles of the current theme. */
val axThemeColors: IxtaViaSurfaceColors
    @Composable @ReadOnlyComposable get() = LocalIxtaViaColors.current

/**
 * Gold becomes primary, the ok colour becomes tertiary and danger becomes error. A transparent
 * surfaceTint turns off the tonal overlay Material 3 puts on elevated surfaces, so cards keep
 * their exact palette colour. surfaceContainerHigh and surfaceContainerHighest use literal colours
 * outside the palette. Roles not named here keep lightColorScheme defaults.
 */
private val LightPalette = lightColorScheme(
    primary = ChampagneGoldLight,
    onPrimary = Color.White,
    primaryContainer = SoftGoldWashLight,
    onPrimaryContainer = InkLight,
    secondary = InkSecondaryLight,
    onSecondary = Color.White,
    secondaryContainer = TrayLight,
    onSecondaryContainer = InkLight,
    tertiary = OkLight,
    tertiaryContainer = OkSoftLight,
    onTertiaryContainer = OkLight,
    background = StudioCanvasLight,
    onBackground = InkLight,
    surface = CardCoreLight,
    onSurface = InkLight,
    surfaceVariant = TrayLight,
    onSurfaceVariant = MutedLight,
    surfaceTint = Color.Transparent,
    surfaceContainerLowest = CardCoreLight,
    surfaceContainerLow = StudioCanvasLight,
    surfaceContainer = TrayLight,
    surfaceContainerHigh = Color(0xFFECEBE6),
    surfaceContainerHighest = Color(0xFFE5E4DE),
    surfaceBright = CardCoreLight,
    surfaceDim = TrayLight,
    outline = HairlineStrongLight,
    outlineVariant = HairlineLight,
    error = DangerLight,
    onError = Color.White,
    errorContainer = DangerSoftLight,
    onErrorContainer = DangerLight,
)

/**
 * Here the gold is light, so onPrimary and onError are near-black literals instead of white.
 * Unlike the light scheme, onPrimaryContainer is gold on the dark wash. surfaceContainerHighest
 * reuses HairlineDark. Roles not named keep darkColorScheme defaults.
 */
private val DarkPalette = darkColorScheme(
    primary = ChampagneGoldDark,
    onPrimary = Color(0xFF1F1A10),
    primaryContainer = SoftGoldWashDark,
    onPrimaryContainer = ChampagneGoldDark,
    secondary = InkSecondaryDark,
    onSecondary = StudioCanvasDark,
    secondaryContainer = TrayDark,
    onSecondaryContainer = InkDark,
    tertiary = OkDark,
    tertiaryContainer = OkSoftDark,
    onTertiaryContainer = OkDark,
    background = StudioCanvasDark,
    onBackground = InkDark,
    surface = CardCoreDark,
    onSurface = InkDark,
    surfaceVariant = TrayDark,
    onSurfaceVariant = MutedDark,
    surfaceTint = Color.Transparent,
    surfaceContainerLowest = Color(0xFF0A0C0E),
    surfaceContainerLow = TrayDark,
    surfaceContainer = CardCoreDark,
    surfaceContainerHigh = Color(0xFF1F2328),
    surfaceContainerHighest = HairlineDark,
    surfaceBright = Color(0xFF2C323A),
    surfaceDim = StudioCanvasDark,
    outline = HairlineStrongDark,
    outlineVariant = HairlineDark,
    error = DangerDark,
    onError = Color(0xFF3B100D),
    errorContainer = DangerSoftDark,
    onErrorContainer = DangerDark,
)

// ── Typography ─────────────────────────────────────────────────────────────
// Light display weights and generous leading on the platform sans-serif;
// monospace for micro-labels.
private val Display = FontFamily.SansSerif
/**
 * Both families are generic platform families, so the text depends on the device's fonts and no
 * font files are involved.
 */
private val Mono = FontFamily.Monospace

/**
 * Display sizes tighten with negative tracking, for example headlineLarge at 28sp uses −0.6sp and
 * 34sp leading, a ratio of about 1.21. Body text is looser: bodyLarge has 15sp on 24sp, a ratio of
 * 1.6. Only labelSmall uses Mono, with positive 1.1sp tracking. The display styles are not set, so
 * they keep Material defaults.
 */
private val AppTypography = Typography(
    // Headlines
    headlineLarge = TextStyle(fontFamily = Display, fontWeight = FontWeight.Light, fontSize = 28.sp, lineHeight = 34.sp, letterSpacing = (-0.6).sp),
    headlineMedium = TextStyle(fontFamily = Display, fontWeight = FontWeight.Light, fontSize = 23.sp, lineHeight = 29.sp, letterSpacing = (-0.5).sp),
    headlineSmall = TextStyle(fontFamily = Display, fontWeight = FontWeight.Normal, fontSize = 20.sp, lineHeight = 26.sp, letterSpacing = (-0.3).sp),
    titleLarge = TextStyle(fontFamily = Display, fontWeight = FontWeight.Medium, fontSize = 18.sp, lineHeight = 24.sp, letterSpacing = (-0.2).sp),
    titleMedium = TextStyle(fontFamily = Display, fontWeight = FontWeight.Medium, fontSize = 16.sp, lineHeight = 22.sp, letterSpacing = (-0.1).sp),
    titleSmall = TextStyle(fontFamily = Display, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp),
    // Body
    bodyLarge = TextStyle(fontFamily = Display, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontFamily = Display, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 22.sp),
    bodySmall = TextStyle(fontFamily = Display, fontWeight = FontWeight.Normal, fontSize = 12.5.sp, lineHeight = 19.sp),
    // Label / caption
    labelLarge = TextStyle(fontFamily = Display, fontWeight = FontWeight.Medium, fontSize = 13.5.sp, lineHeight = 18.sp),
    labelMedium = TextStyle(fontFamily = Display, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp),
    // Mono micro-label
    labelSmall = TextStyle(fontFamily = Mono, fontWeight = FontWeight.Medium, fontSize = 10.5.sp, lineHeight = 14.sp, letterSpacing = 1.1.sp),
)

/**
 * Callers must supply darkTheme themselves, because nothing here reads the system setting.
 */
@Composable
fun IxtaViaTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    // One flag chooses both the surfaces and the Material palette, so the two colour APIs cannot
    // disagree about light or dark.
    val surfaces = if (darkTheme) DarkSurfaceColors else LightSurfaceColors
    // The provider wraps MaterialTheme so content can read both axThemeColors and
    // MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalIxtaViaColors provides surfaces) {
        // Nesting MaterialTheme inside the provider makes both locals visible to content. Because
        // LocalIxtaViaColors is static, flipping darkTheme recomposes everything under it.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkPalette else LightPalette,
            typography = AppTypography,
            content = content,
        )
    }
}

/*
 * Defines the app's fixed palette as top-level Color constants in 0xAARRGGBB form. The colours are
 * grouped into primary, secondary, tertiary, error and surface roles, each with matching
 * on-colours, plus a few extra values. This file has no light or dark switching; each name holds
 * one constant colour.
 */
package com.solritro.signal.ui.theme

import androidx.compose.ui.graphics.Color

val Primary = Color(0xFF0050CB)
val PrimaryContainer = Color(0xFF0066FF)
val OnPrimary = Color(0xFFFFFFFF)
val OnPrimaryContainer = Color(0xFFF8F7FF)
val PrimaryFixed = Color(0xFFDAE1FF)
val PrimaryFixedDim = Color(0xFFB3C5FF)
val InversePrimary = Color(0xFFB3C5FF)

val Secondary = Color(0xFF9F4200)
val SecondaryContainer = Color(0xFFFD6C00)
val OnSecondary = Color(0xFFFFFFFF)
val OnSecondaryContainer = Color(0xFF562000)
val SecondaryFixed = Color(0xFFFFDBCB)
val SecondaryFixedDim = Color(0xFFFFB692)

val Tertiary = Color(0xFF006827)
val TertiaryContainer = Color(0xFF008434)
val OnTertiary = Color(0xFFFFFFFF)
val OnTertiaryContainer = Color(0xFFE6FFE2)
val TertiaryFixed = Color(0xFF69FF87)
val TertiaryFixedDim = Color(0xFF3CE36A)

val Error = Color(0xFFBA1A1A)
val ErrorContainer = Color(0xFFFFDAD6)
val OnError = Color(0xFFFFFFFF)
val OnErrorContainer = Color(0xFF93000A)

val Background = Color(0xFFFAF8FF)
val Surface = Color(0xFFFAF8FF)
val SurfaceBright = Color(0xFFFAF8FF)
val SurfaceDim = Color(0xFFD8D9E6)
val SurfaceContainerLowest = Color(0xFFFFFFFF)
val SurfaceContainerLow = Color(0xFFF2F3FF)
val SurfaceContainer = Color(0xFFECEDFA)
val SurfaceContainerHigh = Color(0xFFE6E7F4)
val SurfaceContainerHighest = Color(0xFFE1E2EE)
val SurfaceVariant = Color(0xFFE1E2EE)
val SurfaceTint = Color(0xFF0054D6)
val OnBackground = Color(0xFF191B24)
val OnSurface = Color(0xFF191B24)
val OnSurfaceVariant = Color(0xFF424656)
val Outline = Color(0xFF727687)
val OutlineVariant = Color(0xFFC2C6D8)
val InverseSurface = Color(0xFF2E303A)
val InverseOnSurface = Color(0xFFEFF0FD)

/**
 * The gradient ends are aliases, so changing Primary or PrimaryContainer changes the gradient as
 * well.
 */
val GradientStart = Primary
val GradientEnd = PrimaryContainer

/**
 * An alpha byte of CC gives about 80% opacity (204 of 255) for both glass tints. ShadowTint uses
 * 1F, about 12%.
 */
val GlassWhite = Color(0xCCFFFFFF)
val GlassDark = Color(0xCC191B24)
val ShadowTint = Color(0x1F0054D6)

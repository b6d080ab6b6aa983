package com.ixtavia.nativeapp.ui

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, palettes with identical colors compare equal, and variants come from copy().
 */
data class IxtaViaSurfaceColors(
    val canvas: Color,
    val core: Color,
    val tray: Color,
    val line: Color,
    val lineStrong: Color,
    val ink: Color,
    val inkSecondary: Color,
    val muted: Color,
    val gold: Color,
    val goldSoft: Color,
    val ok: Color,
    val okSoft: Color,
    val danger: Color,
    val dangerSoft: Color
)

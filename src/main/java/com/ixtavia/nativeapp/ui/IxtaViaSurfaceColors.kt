package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic surface roles that Material 3 has no slot for. Reach them via
 * [axThemeColors].
 */
@Immutable
data class IxtaViaSurfaceColors(
    /** App canvas. */
    val canvas: Color,
    /** Card body fill. */
    val core: Color,
    /** Recessed tray / sunken surface. */
    val tray: Color,
    /** Default hairline border. */
    val line: Color,
    /** Stronger border for focused inputs and emphasised controls. */
    val lineStrong: Color,
    /** Primary ink — headings, body values. */
    val ink: Color,
    /** Secondary ink — body copy, row values. */
    val inkSecondary: Color,
    /** Tertiary — captions, metadata, timestamps. */
    val muted: Color,
    /** Card-title / label gold. */
    val gold: Color,
    /** Light gold wash — selected-row tint. */
    val goldSoft: Color,
    /** "Synced / active / connected" health colour. */
    val ok: Color,
    /** Tint behind an [ok] status dot. */
    val okSoft: Color,
    /** Alerts/deletes colour. */
    val danger: Color,
    /** Tint behind a [danger] status dot. */
    val dangerSoft: Color
) {
    // Other names some screens read for the same roles.
    val surface get() = core
    val surface2 get() = tray
    val border get() = line
    val inkTertiary get() = muted
    val accent get() = gold
    val warm get() = goldSoft
    val navy get() = ink
    val error get() = danger
}

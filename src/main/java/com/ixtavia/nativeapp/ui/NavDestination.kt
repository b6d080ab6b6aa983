/*
 * Describes one navigation entry with its target screen, label, icon and a badge count that
 * defaults to zero.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavDestination(
	val screen: Screen,
	val label: String,
	val icon: ImageVector,
	val badge: Int = 0
)

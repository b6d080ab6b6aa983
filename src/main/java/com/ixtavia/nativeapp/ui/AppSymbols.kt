package com.ixtavia.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icons by what they stand for; state is shown by tint, so each has one glyph. */
object AppSymbols {
    val arrow: ImageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight
    val article: ImageVector = Icons.AutoMirrored.Outlined.Article
    val bookmark: ImageVector = Icons.Outlined.Bookmark
    val checkCircle: ImageVector = Icons.Outlined.CheckCircle
    val devices: ImageVector = Icons.Outlined.Devices
    val forum: ImageVector = Icons.Outlined.Forum
    val globe: ImageVector = Icons.Outlined.Language
    val labFlask: ImageVector = Icons.Outlined.Science
    val library: ImageVector = Icons.AutoMirrored.Outlined.LibraryBooks
    val pin: ImageVector = Icons.Outlined.PushPin
    val search: ImageVector = Icons.Outlined.Search
    val sliders: ImageVector = Icons.Outlined.Tune
    val sparkles: ImageVector = Icons.Outlined.AutoAwesome
    val verified: ImageVector = Icons.Filled.Verified
}

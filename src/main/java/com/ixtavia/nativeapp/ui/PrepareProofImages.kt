/*
 * Converts picked image URIs into string/byte pairs through ProfileImages, keeping only the first
 * `remaining`; zero gives an empty list.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri
import com.ixtavia.nativeapp.data.ProfileImages

internal suspend fun prepareProofImages(
  uris: List<Uri>,
  remaining: Int,
  context: Context,
): List<Pair<String, ByteArray>> = uris.take(remaining).map { ProfileImages.prepareProofImage(context, it) }

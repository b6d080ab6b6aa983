package com.ixtavia.nativeapp.data

/**
 * x and y are the focus point in percent of the image, 50/50 being the centre.
 */
data class ProfileBanner(val url: String, val x: Float, val y: Float)

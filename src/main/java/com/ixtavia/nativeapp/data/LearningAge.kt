package com.ixtavia.nativeapp.data

/**
 * Both values are stored independently; no range or relation is enforced.
 */
data class LearningAge(val western: Int, val eastern: Int)

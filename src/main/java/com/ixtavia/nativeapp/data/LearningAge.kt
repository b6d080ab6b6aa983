package com.ixtavia.nativeapp.data

/**
 * The grade age of a course under the western and the eastern curriculum.
 */
data class LearningAge(val western: Int, val eastern: Int)

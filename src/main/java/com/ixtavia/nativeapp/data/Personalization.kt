/*
 * Holds the user's feed and activity preferences and decides whether earlier lessons fold.
 */
package com.ixtavia.nativeapp.data

data class Personalization(
    val collectActivity: Boolean = false,
    val personalizedFeed: Boolean = false,
    val foldEarlier: Boolean = true,
    val curriculum: String = "auto",
    val updatedAt: Long = 0,
) {
    fun shouldFold(reference: LearningAge?, age: Int?, locale: String): Boolean {
        if (!foldEarlier || reference == null || age == null || age !in 0..130) return false
        if (reference.western !in 1..100) return false
        // "eastern" always uses eastern ages, and "auto" does too for locale "zh"; so western 8,
        // age 10 folds.
        val useWestern = curriculum != "eastern" && (curriculum != "auto" || locale != "zh")
        val gradeAge = if (useWestern) reference.western else reference.eastern
        return gradeAge in 1..100 && gradeAge <= age - 2
    }
}

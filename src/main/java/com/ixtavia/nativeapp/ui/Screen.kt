/*
 * Names every destination as a value: parameterless screens are objects, and screens that need an
 * id, handle or options are data classes, so two entries built with the same arguments compare
 * equal.
 */
package com.ixtavia.nativeapp.ui

/**
 * One value per destination of the shell's back stack.
 */
sealed interface Screen {
    data object Forum : Screen
    data object Lessons : Screen
    data object Me : Screen
    data object Login : Screen
    data class Lesson(
        val courseId: String,
        val title: String,
        val allowOffline: Boolean,
        val preferOnline: Boolean = false,
    ) : Screen
    data object ChemistryLab : Screen
    data class Tracking(val path: String = "") : Screen
    data class Post(val id: String) : Screen
    /**
     * Because NewPost is a data class, a fresh post and an edit of one differ only by editPostId,
     * and two requests with the same three arguments are equal.
     */
    data class NewPost(val kind: String = "post", val editPostId: String? = null, val language: String? = null) : Screen
    data class PublicProfile(val handle: String) : Screen
    data object EditProfile : Screen
    data object Messages : Screen
    data class Conversation(val handle: String) : Screen
    data object Friends : Screen
    data object Settings : Screen
    data object Management : Screen
    data object AccountSecurity : Screen
    data object Verification : Screen
    data object Devices : Screen
    data object Policies : Screen
}

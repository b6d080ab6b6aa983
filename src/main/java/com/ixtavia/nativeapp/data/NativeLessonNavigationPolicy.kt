/*
 * Holds pure URL and course checks for lesson WebViews. needsNativeSignIn accepts only main-frame
 * https URLs on the lesson host, with no userinfo, a default or 443 port and no percent-escapes in
 * the path. isOnlineLessonPath treats a captured path segment as a lesson unless it is a subject
 * slug. canPreview requires a ready course with open or signin access.
 */
package com.ixtavia.nativeapp.data

import java.net.URI

/// The URL policy for lesson WebViews: decides which navigations need a native sign-in and which paths are
/// online lessons.
internal object NativeLessonNavigationPolicy {

    fun needsNativeSignIn(url: String, mainFrame: Boolean): Boolean {
        if (!mainFrame) return false
        // An unparseable URL returns false instead of throwing.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme == "https" && uri.host == "lessons.example" && uri.rawUserInfo == null &&
            (uri.port == -1 || uri.port == 443) && uri.rawPath == uri.path &&
            Regex("").matches(uri.path ?: "")
    }

    fun isOnlineLessonPath(path: String): Boolean {
        val rest = path.replace(Regex(""), "")
        if (Regex("""^/lab/chemistry/?$""").matches(rest)) return true
        val lessonPath = Regex("").matchEntire(rest)?.groupValues?.get(1)
            ?: return false
        return lessonPath !in SUBJECT_SLUGS
    }

    fun canPreview(course: Course): Boolean =
        course.status == "ready" && (course.access == "open" || course.access == "signin")

    private val SUBJECT_SLUGS = setOf("math", "physics", "chemistry", "biology", "informatics")
}

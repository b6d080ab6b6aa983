/*
 * Results a reader-navigation check can return: the objects carry no data, while the data classes
 * carry the url, lesson id, profile handle or post id the caller needs.
 */
package com.ixtavia.nativeapp.data

/**
 * What NativeReaderPolicy allows a navigation inside the reader to do.
 */
sealed interface ReaderNavigation {
    data object Blocked : ReaderNavigation
    data object Close : ReaderNavigation
    data object SignIn : ReaderNavigation
    data object Edit : ReaderNavigation
    data object Reader : ReaderNavigation
    data class External(val url: String) : ReaderNavigation
    data class Lesson(val id: String) : ReaderNavigation
    data class Profile(val handle: String) : ReaderNavigation
    data class Post(val id: String) : ReaderNavigation
}

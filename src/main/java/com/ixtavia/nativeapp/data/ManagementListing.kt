/*
 * Result of ManagementApi.list: the parsed publications and the native language editor flag.
 */
package com.ixtavia.nativeapp.data

data class ManagementListing(
    val posts: List<ManagedPublication>,
    val nativeLanguageEditor: Boolean
)

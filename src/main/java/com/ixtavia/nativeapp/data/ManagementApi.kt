/*
 * Wraps Api calls for one account: list parses the raw JSON into a ManagementListing, while
 * visibility checks its input and delete checks the response.
 */
package com.ixtavia.nativeapp.data

class ManagementApi(private val api: Api, private val account: String) {
    suspend fun list(): ManagementListing {
        val value = api.management(account)
        val posts = value.getJSONArray("posts")
        return ManagementListing(
            posts = (0 until posts.length()).map { index ->
                ManagedPublication.from(posts.getJSONObject(index))
            },
            nativeLanguageEditor = value.optJSONObject("capabilities")
                ?.optBoolean("nativeLanguageEditor") == true
        )
    }

    suspend fun visibility(post: ManagedPublication, value: String) {
        // Any other value fails with IllegalArgumentException before the request is sent.
        require(value in listOf("public", "friends", "private"))
        api.setPublicationVisibility(post.id, value, account)
    }

    suspend fun delete(post: ManagedPublication) {
        val value = api.deletePublication(post.id, account)
        // Throws IllegalStateException unless the response reports ok for this same id.
        check(value.optBoolean("ok") && value.optString("id") == post.id)
    }
}

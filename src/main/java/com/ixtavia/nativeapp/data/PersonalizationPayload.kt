package com.ixtavia.nativeapp.data

/**
 * The account's learning preferences with its age, as /api/account/personalization answers.
 */
data class PersonalizationPayload(
    val preferences: Personalization,
    val age: Int?,
    val accountId: String?,
)

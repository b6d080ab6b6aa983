/*
 * Login outcome: either a code is still needed, or a user signed in.
 */
package com.ixtavia.nativeapp.data

sealed interface LoginResult {
    data class NeedsCode(val email: String, val sent: Boolean) : LoginResult
    data class SignedIn(val user: SessionUser) : LoginResult
}

/*
 * Wraps all the profile editor's states into one function object with no arguments, so it can be
 * handed to a click handler as a plain callback. Each call passes the same state objects on to
 * saveProfile. saveProfile therefore reads the values current at the moment of the call, not those
 * held when this object was built.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.AccountProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to the shared state objects, not copies of their values, so edits made after
 * construction are seen on save.
 */
internal class SaveProfileAction(
    private val account: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val profile: MutableState<AccountProfile?>,
    private val error: MutableState<String?>,
    private val saved: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val handle: MutableState<String>,
    private val birth: MutableState<String>,
    private val gender: MutableState<String>,
    private val region: MutableState<String>,
    private val education: MutableState<String>,
    private val bannerUrl: MutableState<String>,
    private val focusX: MutableFloatState,
    private val focusY: MutableFloatState,
    private val avatarChanged: MutableState<Boolean>,
    private val avatarId: MutableState<String>,
    private val bannerChanged: MutableState<Boolean>,
    private val bannerId: MutableState<String>,
    private val state: AppState,
    private val avatarUrl: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by name, so their order here does not matter. Swapping two states
        // of the same type, such as name and handle, would still compile.
        saveProfile(
            account = account,
            scope = scope,
            busy = busy,
            profile = profile,
            error = error,
            saved = saved,
            name = name,
            handle = handle,
            birth = birth,
            gender = gender,
            region = region,
            education = education,
            bannerUrl = bannerUrl,
            focusX = focusX,
            focusY = focusY,
            avatarChanged = avatarChanged,
            avatarId = avatarId,
            bannerChanged = bannerChanged,
            bannerId = bannerId,
            state = state,
            avatarUrl = avatarUrl
        )
    }
}

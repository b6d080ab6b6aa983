package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.AppState

// Saves the chosen locale code through the app state.
suspend fun saveLocaleChoice(state: AppState, code: String) { state.saveLocaleChoice(code) }

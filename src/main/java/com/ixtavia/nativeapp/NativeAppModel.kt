/*
 * Holds one AppState per view model lifetime and closes its direct messages once the view model is
 * cleared.
 */
package com.ixtavia.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.IOException

class NativeAppModel @Throws(IOException::class) constructor(application: Application) :
    AndroidViewModel(application) {
    val state = AppState(application)

    override fun onCleared() {
        state.closeDirectMessages()
    }
}

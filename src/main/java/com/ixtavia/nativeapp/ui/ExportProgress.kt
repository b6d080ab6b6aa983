package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the account's progress export and writes it to the chosen file; flags an error on failure. */
internal suspend fun exportProgress(
    state: AppState, account: String?, context: Context, target: Uri,
    exportError: MutableState<Boolean>,
) {
    runCatching {
        // A null account throws here, and the error is handled by onFailure below.
        val sourceAccount = account!!
        val export = state.api.accountRequest(
            sourceAccount, "/api/tracking/progress/export?accountId=" + Uri.encode(sourceAccount),
        ).toString()
        // The active account may have changed during the request, so this aborts rather than
        // writing another account's export.
        check(matching(sourceAccount, state))
        withContext(Dispatchers.IO) { writeExport(context, target, export) }
    }.onFailure {
        // The error is only shown while the same account is still active.
        if (matching(account, state)) exportError.value = true
    }
}

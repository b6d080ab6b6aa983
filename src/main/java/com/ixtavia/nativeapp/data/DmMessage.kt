/*
 * Wraps a DM message's JSON, reading fields on each access; a non-null timestamp marks it
 * withdrawn, read or edited.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONObject

data class DmMessage(
    val raw: JSONObject,
    val content: DmContent?
) {
    val id: String get() = raw.getString("id")
    val mine: Boolean get() = raw.getBoolean("mine")
    val withdrawn: Boolean get() = !raw.isNull("withdrawnAt")
    val read: Boolean get() = !raw.isNull("readAt")
    val edited: Boolean get() = !raw.isNull("editedAt")
    /**
     * Changes whenever editedAt changes; an unedited message "m1" gives "m1:0".
     */
    val version: String get() = id + ":" + raw.optLong("editedAt")
}

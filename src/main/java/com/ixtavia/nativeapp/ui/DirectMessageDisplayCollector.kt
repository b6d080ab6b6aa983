/*
 * For each emitted list of IDs, marks every session message whose id is in that list as displayed,
 * in session order.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession
import kotlinx.coroutines.flow.FlowCollector

internal class DirectMessageDisplayCollector(private val session: DmSession) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        session.messages.filter { message -> message.id in value }.forEach { message -> session.displayed(message) }
    }
}

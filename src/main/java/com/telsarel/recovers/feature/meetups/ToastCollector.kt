package com.telsarel.recovers.feature.meetups

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each emitted message to [toast]. */
internal class ToastCollector(private val toast: (String) -> Unit) : FlowCollector<String> {
    /**
     * Calls toast synchronously for each message, in emission order.
     */
    override suspend fun emit(value: String) { toast(value) }
}

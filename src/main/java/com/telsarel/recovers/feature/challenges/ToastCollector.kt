/*
 * Forwards every string a flow emits to the given toast function.
 */
package com.telsarel.recovers.feature.challenges

import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector<T>(private val toast: (String) -> Unit) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        toast(value)
    }
}

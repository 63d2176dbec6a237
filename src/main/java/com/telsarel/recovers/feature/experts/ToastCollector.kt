/*
 * Forwards each string a flow emits to the given toast callback, one call per value.
 */
package com.telsarel.recovers.feature.experts

import kotlinx.coroutines.flow.FlowCollector

/** 받은 메시지를 toast로 넘기는 collector. */
internal class ToastCollector(private val toast: (String) -> Unit) : FlowCollector<String> {
    override suspend fun emit(value: String) = toast(value)
}

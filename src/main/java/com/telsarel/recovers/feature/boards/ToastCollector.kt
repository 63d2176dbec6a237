package com.telsarel.recovers.feature.boards

import kotlinx.coroutines.flow.FlowCollector

/** 받은 문자열을 그대로 토스트로 띄우는 콜렉터. */
internal class ToastCollector(private val toast: (String) -> Unit) : FlowCollector<String> {
    /**
     * Every emitted string reaches toast unchanged; nothing is filtered or deduplicated.
     */
    override suspend fun emit(value: String) = toast(value)
}

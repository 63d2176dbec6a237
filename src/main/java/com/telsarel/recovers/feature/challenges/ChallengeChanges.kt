package com.telsarel.recovers.feature.challenges

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 회차가 바뀌었다는 사실을 화면들 사이에 흘리는 신호.
 *
 * 소비자는 이 값이 움직였다는 사실만 본다.
 */
object ChallengeChanges {
    private val _version = MutableStateFlow(0)

    val version: StateFlow<Int> = _version.asStateFlow()

    /** 버전을 하나 올려 변경을 알린다. */
    fun bump() {
        // StateFlow skips equal values, so each call must produce a new number to notify
        // collectors.
        _version.value += 1
    }
}

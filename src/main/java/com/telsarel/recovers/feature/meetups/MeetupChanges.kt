package com.telsarel.recovers.feature.meetups

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide "meetup data changed" signal: each [bump] increments [version], which observers can
 * watch to re-fetch their data.
 */
object MeetupChanges {
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /**
     * Each bump sets a new number because a StateFlow ignores an assignment equal to its current
     * value.
     */
    fun bump() { _version.value = _version.value + 1 }
}

/*
 * Serializable snapshot of one participant's progress through a challenge.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeProgress(
    val startedOn: String,
    val endsOn: String,
    val dayIndex: Int,
    val daysDone: Int,
    val streak: Int,
    val todayDone: Boolean,
    val finished: Boolean,
    val completed: Boolean,
    val doneDates: List<String>
) {
    /**
     * True only when dayIndex lies in 1..durationDays and the challenge is not finished; for
     * example, day 8 of a 7-day challenge gives false.
     */
    fun recordsToday(durationDays: Int): Boolean =
        dayIndex in 1..durationDays && !finished
}

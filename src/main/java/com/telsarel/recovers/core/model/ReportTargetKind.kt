/*
 * Report target kinds, each serialized through its @SerialName string rather than its constant
 * name.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Which surface a report targets. */
@Serializable
enum class ReportTargetKind {
    @SerialName("post") Post,
    @SerialName("comment") Comment,
    @SerialName("challenge") Challenge,
    /**
     * ChallengeEntry serializes as challenge_entry, not its Kotlin name.
     */
    @SerialName("challenge_entry") ChallengeEntry,
    @SerialName("expert_question") ExpertQuestion,
    @SerialName("meetup_inquiry") MeetupInquiry,
}

package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * A challenge together with this user's progress in it.
 */
@Serializable
data class MyChallenge(
    val challenge: Challenge,
    val progress: ChallengeProgress,
)

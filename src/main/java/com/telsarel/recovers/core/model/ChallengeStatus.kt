/*
 * Open or closed status that serializes as the lowercase names open and closed.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ChallengeStatus { @SerialName("open") Open, @SerialName("closed") Closed }

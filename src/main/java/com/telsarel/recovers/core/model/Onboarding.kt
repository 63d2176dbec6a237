/*
 * Pairs an onboarding outcome with its time, kept as raw text.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Onboarding(
    val outcome: OnboardingOutcome,
    val at: String,
)

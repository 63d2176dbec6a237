/*
 * Serializable payload with only the outcome, lacking Onboarding's at field.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingInput(
    val outcome: OnboardingOutcome,
)

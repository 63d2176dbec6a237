/*
 * Serializable enum for how onboarding ended; the SerialName annotations encode it as "completed"
 * or "skipped".
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 온보딩 종결 방식.
 */
@Serializable
enum class OnboardingOutcome {
    @SerialName("completed") Completed,
    @SerialName("skipped") Skipped,
}

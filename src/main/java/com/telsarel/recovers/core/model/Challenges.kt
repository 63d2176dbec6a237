package com.telsarel.recovers.core.model

/** The fixed duration tiers for a challenge, in days. */
val CHALLENGE_DURATIONS = listOf(7, 30, 100, 365)

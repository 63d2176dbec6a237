package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * The signed-in expert's own profile fields (`/api/me/expert-profile`); a missing motto is null.
 */
@Serializable
data class MyExpertProfile(
    val motto: String?,
)

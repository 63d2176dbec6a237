package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/** Who is presenting. */
@Serializable
data class Presenter(
    val userId: String,
    val displayName: String,
    val headline: String,
    val photoUrl: String?,
)

package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

// ---- Input DTOs ----

@Serializable
data class CheerInput(val cheered: Boolean)

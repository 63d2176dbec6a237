package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/** 응원 수 + 내 응원 여부. */
@Serializable
data class CheerState(val cheerCount: Int, val cheered: Boolean)

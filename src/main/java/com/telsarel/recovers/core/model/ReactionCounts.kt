package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/** 반응 수와 내 반응(없으면 null). */
@Serializable
data class ReactionCounts(val likeCount: Int, val dislikeCount: Int, val myReaction: Reaction?)

/*
 * Serializable author reference with an id, a nickname that may be null, and a level.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthorRef(
    val id: String,
    val nickname: String?,
    val level: Level
)

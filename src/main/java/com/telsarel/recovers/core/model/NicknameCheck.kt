/*
 * Serializable nickname availability result; the refusal reason is nullable, so it may be absent.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NicknameCheck(
    val available: Boolean,
    val reason: NicknameRefusal?,
)

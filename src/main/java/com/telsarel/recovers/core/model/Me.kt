/*
 * Holds one user account's profile, level, role and sign-in providers as an immutable,
 * serializable value.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so default decoding requires every key, even for nullable fields.
 */
@Serializable
data class Me(
    val id: String,
    val email: String,
    val nickname: String,
    val gender: Gender?,
    val birthDate: String?,
    val birthYear: Int?,
    val level: Level,
    val role: Role,
    val providers: List<SignInProvider>,
    val onboarding: Onboarding?,
    val createdAt: String,
)

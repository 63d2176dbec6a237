/*
 * Holds a signup token, a Profile, the ids of agreed terms, an email and a code, all serializable
 * together.
 */
package com.telsarel.recovers.feature.auth

import com.telsarel.recovers.core.model.Profile
import kotlinx.serialization.Serializable

@Serializable
internal class SignupBody(
    val signupToken: String, val profile: Profile,
    val agreedTermIds: List<String>, val email: String, val code: String,
)

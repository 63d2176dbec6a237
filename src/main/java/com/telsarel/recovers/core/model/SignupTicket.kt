/*
 * Serializable signup token with its expiry as text, a nullable email and the provider.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SignupTicket(
    val signupToken: String,
    val signupExpiresAt: String,
    val email: String?,
    val provider: SignInProvider,
)

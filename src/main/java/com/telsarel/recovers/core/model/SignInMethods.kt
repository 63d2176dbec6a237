/*
 * Holds two serializable flags, one for email and one for kakao sign-in.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SignInMethods(
    val email: Boolean,
    val kakao: Boolean,
)

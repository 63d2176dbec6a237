/*
 * Lists the sign-in providers, serialized as the lowercase names email and kakao.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SignInProvider {
    @SerialName("email")
    Email,

    @SerialName("kakao")
    Kakao,
}

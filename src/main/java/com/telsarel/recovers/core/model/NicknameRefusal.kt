/*
 * Lists why a nickname can be refused; each @SerialName sets the string used when serialized.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NicknameRefusal {
    @SerialName("banned") Banned,
    @SerialName("taken") Taken,
}

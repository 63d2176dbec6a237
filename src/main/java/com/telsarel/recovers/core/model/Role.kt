/*
 * Member or admin role, serialized as the lowercase strings member and admin.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user's role. */
@Serializable
enum class Role {
    @SerialName("member") Member,
    @SerialName("admin") Admin,
}

/*
 * Two test kinds, each serialized by its SerialName and holding the same wire string.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TestKind(val wire: String) {
    @SerialName("test") Test("test"),
    @SerialName("checkup") Checkup("checkup"),
}

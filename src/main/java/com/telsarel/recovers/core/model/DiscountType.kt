/*
 * Serializable enum naming two discount kinds, percent and fixed.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DiscountType {
    /**
     * Encoded as lowercase SerialName strings, not the constant names.
     */
    @SerialName("percent") Percent,
    @SerialName("fixed") Fixed,
}

/*
 * Three serializable levels.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 사용자 레벨. */
@Serializable
enum class Level {
    /**
     * Encoded and decoded as these lowercase strings, not constant names.
     */
    @SerialName("normal") Normal,
    @SerialName("experience") Experience,
    @SerialName("expert") Expert,
}

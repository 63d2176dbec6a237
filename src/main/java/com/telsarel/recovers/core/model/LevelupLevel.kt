/*
 * Serializable level choice in which each entry wraps a Level value.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LevelupLevel(val level: Level) {
    /**
     * This entry is written in JSON as "experience", not as the constant's name.
     */
    @SerialName("experience") Experience(Level.Experience),
    @SerialName("expert") Expert(Level.Expert),
}

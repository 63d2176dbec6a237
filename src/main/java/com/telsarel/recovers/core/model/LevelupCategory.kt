/*
 * Lists the five level-up categories.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LevelupCategory {
    /**
     * Each SerialName sets the lowercase value used when serializing, so renaming a constant keeps
     * the serialized form.
     */
    @SerialName("alcohol") Alcohol,
    @SerialName("drug") Drug,
    @SerialName("gambling") Gambling,
    @SerialName("internet") Internet,
    @SerialName("sex") Sex,
}

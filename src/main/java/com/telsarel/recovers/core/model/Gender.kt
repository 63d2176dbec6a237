/*
 * Two-value gender enum that serializes as the lowercase strings male and female.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Gender { @SerialName("male") Male, @SerialName("female") Female }

/*
 * Serializable nickname, Gender and birth date; the date is a plain String with no format check.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val nickname: String,
    val gender: Gender,
    val birthDate: String
)

/*
 * Serializable inquiry payload carrying only a non-null body and a privacy flag, without ids.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetupInquiryInput(
    val body: String,
    val isPrivate: Boolean,
)

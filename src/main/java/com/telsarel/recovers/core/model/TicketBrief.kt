/*
 * Serializable ticket summary: id, code, status, and a nullable checkedInAt string.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TicketBrief(
    val id: String,
    val code: String,
    val status: TicketStatus,
    val checkedInAt: String?,
)

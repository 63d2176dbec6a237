/*
 * Serializable record of a filed report: its target, reason and creation time.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportReceipt(
    val id: String,
    val targetKind: ReportTargetKind,
    val targetId: String,
    val reason: ReportReason,
    val createdAt: String,
)

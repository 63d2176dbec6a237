package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/** 신고 요청. */
@Serializable
data class ReportInput(
    val targetKind: ReportTargetKind,
    val targetId: String,
    val reason: ReportReason,
    val memo: String,
)

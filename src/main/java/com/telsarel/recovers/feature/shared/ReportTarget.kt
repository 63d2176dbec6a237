package com.telsarel.recovers.feature.shared

import com.telsarel.recovers.core.model.ReportTargetKind

/**
 * What is being reported: the kind of target and its id.
 */
data class ReportTarget(
    val kind: ReportTargetKind,
    val id: String,
)

/*
 * Report reasons serialize by their lowercase SerialName strings, so renaming a constant keeps its
 * serialized form while editing a SerialName changes it.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 신고 사유 — spam/abuse/privacy/danger/other. */
@Serializable
enum class ReportReason {
    @SerialName("spam") Spam,
    @SerialName("abuse") Abuse,
    @SerialName("privacy") Privacy,
    @SerialName("danger") Danger,
    @SerialName("other") Other,
}

/*
 * Serializable record of one answer to an inquiry, tagged with the side that answered.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class InquiryAnswer(
    val body: String,
    val answeredAt: String,
    val by: InquiryAnswerer,
    val presenterName: String?,
)

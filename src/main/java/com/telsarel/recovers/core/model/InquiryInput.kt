/*
 * Serializable title and body of an inquiry, with an optional nullable attachment file id.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class InquiryInput(
    val title: String,
    val body: String,
    val attachmentFileId: String?,
)

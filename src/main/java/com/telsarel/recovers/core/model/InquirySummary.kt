/*
 * Serializable inquiry summary holding id, title, answered flag, creation-time string.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class InquirySummary(
    val id: String,
    val title: String,
    val answered: Boolean,
    val createdAt: String,
)

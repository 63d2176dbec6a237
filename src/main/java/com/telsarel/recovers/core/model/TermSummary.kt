/*
 * Serializable record carrying the same fields as Term except bodyHtml and updatedAt.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TermSummary(
    val id: String,
    val code: String,
    val title: String,
    val required: Boolean,
    val shownAtSignup: Boolean,
)

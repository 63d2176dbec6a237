/*
 * Serializable record holding one term's identifiers, two Boolean flags, body text and updatedAt
 * string.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Term(
    val id: String,
    val code: String,
    val title: String,
    val required: Boolean,
    val shownAtSignup: Boolean,
    val bodyHtml: String,
    val updatedAt: String,
)

/*
 * Serializable FAQ entry with HTML answer text and an optional image URL.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Faq(
    val id: String,
    val category: String,
    val question: String,
    val answerHtml: String,
    val imageUrl: String?
)

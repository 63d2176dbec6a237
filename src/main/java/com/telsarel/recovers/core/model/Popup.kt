package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * An in-app popup: HTML body, an optional link, and its position and size.
 */
@Serializable
data class Popup(
    val id: String,
    val name: String,
    val bodyHtml: String,
    /** Optional link; null = no link. */
    val linkUrl: String?,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)

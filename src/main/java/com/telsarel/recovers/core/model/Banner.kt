/*
 * Serializable banner data with id, name, image URL and a link URL that may be null.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Banner(
    val id: String,
    val name: String,
    val imageUrl: String,
    val linkUrl: String?
)

package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * Compact pointer to a product: its kind and id plus summary fields.
 */
@Serializable
data class ProductRef(
    val kind: ProductKind,
    val id: String,
    val slug: String,
    val title: String,
    val startsAt: String?,
)

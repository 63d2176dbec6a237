/*
 * Serializable summary of a test; no property has a default, so every key must be present when
 * decoding, though thumbnailUrl and category may be null.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TestSummary(
    val id: String,
    val kind: TestKind,
    val title: String,
    val themeColor: String,
    val thumbnailUrl: String?,
    val hashtags: List<String>,
    val isPopular: Boolean,
    val viewCount: Int,
    val questionCount: Int,
    val category: NamedRef?,
)

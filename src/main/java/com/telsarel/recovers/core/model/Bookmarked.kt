/*
 * Wraps a single bookmarked flag in a class serializable through kotlinx.serialization.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Bookmarked(
    val bookmarked: Boolean,
)

package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * A category or job label: its id and display name.
 */
@Serializable
data class NamedRef(
    val id: String,
    val name: String,
)

/*
 * Serializable wrapper around a list of ClientEvent values, which must also serialize.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EventBatch(
    val events: List<ClientEvent>,
)

/*
 * Serializable text body with an optional, nullable photo file id.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EntryInput(
    val body: String,
    val photoFileId: String?,
)

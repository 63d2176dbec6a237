/*
 * Serializable reference that pairs an id with a code and a name.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CodedRef(
    val id: String,
    val code: String,
    val name: String,
)

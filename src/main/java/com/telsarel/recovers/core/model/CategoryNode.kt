/*
 * A serializable category tree node that recursively nests its child nodes; leaves hold an empty
 * list.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryNode(
    val id: String,
    val code: String,
    val name: String,
    val children: List<CategoryNode>
)

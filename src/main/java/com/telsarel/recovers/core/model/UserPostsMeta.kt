/*
 * Serializable paging metadata for an author's post list: page, size, total and author reference.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UserPostsMeta(
    val page: Int,
    val size: Int,
    val total: Int,
    val author: AuthorRef
)

/*
 * Paging metadata with a derived page count.
 */
package com.telsarel.recovers.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PageMeta(
    val page: Int,
    val size: Int,
    val total: Int,
) {
    /**
     * Rounds up: total 25, size 10 gives 3; zero total still gives 1.
     */
    val pageCount: Int get() = if (total == 0) 1 else (total + size - 1) / size
}

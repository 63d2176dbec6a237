package com.telsarel.recovers.core.network

/**
 * A page of [items] plus pagination [meta].
 */
data class Page<T>(
    val items: List<T>,
    val meta: PageMeta,
)

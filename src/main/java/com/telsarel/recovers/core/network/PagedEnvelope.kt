package com.telsarel.recovers.core.network

import kotlinx.serialization.Serializable

/** A list response: `{ "data": [...], "meta": {...} }`. */
@Serializable
class PagedEnvelope<T, M>(
    val data: List<T>,
    val meta: M,
)

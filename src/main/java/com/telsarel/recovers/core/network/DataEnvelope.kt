package com.telsarel.recovers.core.network

import kotlinx.serialization.Serializable

/** Success envelope: `{ "data": { ... } }`. */
@Serializable
@PublishedApi
internal class DataEnvelope<T>(val data: T)

package com.telsarel.recovers.core.network

import kotlinx.serialization.Serializable

/**
 * A no-op request body. An `object` so it carries no state and emits `{}`.
 */
@Serializable
@PublishedApi
internal object EmptyBody

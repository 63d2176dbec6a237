package com.telsarel.recovers.core.network

import kotlinx.serialization.Serializable

/**
 * Serializes as {"refreshToken": ...}; internal to the module.
 */
@Serializable
internal class RefreshBody(val refreshToken: String)

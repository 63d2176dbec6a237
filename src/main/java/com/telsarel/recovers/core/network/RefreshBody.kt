package com.telsarel.recovers.core.network

import kotlinx.serialization.Serializable

/**
 * Serializes as {"refreshToken": ...}; being private, only this file can use it.
 */
@Serializable
private class RefreshBody(val refreshToken: String)

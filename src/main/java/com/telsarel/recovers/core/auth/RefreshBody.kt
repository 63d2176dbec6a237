package com.telsarel.recovers.core.auth

import kotlinx.serialization.Serializable

/**
 * Internal to the module: SessionRepository builds it.
 */
@Serializable
internal class RefreshBody(val refreshToken: String)

package com.telsarel.recovers.core.auth

import kotlinx.serialization.Serializable

/**
 * Private to this file, so only code here can build this body.
 */
@Serializable
private class RefreshBody(val refreshToken: String)

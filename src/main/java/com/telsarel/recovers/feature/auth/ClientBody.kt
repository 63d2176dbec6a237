package com.telsarel.recovers.feature.auth

import kotlinx.serialization.Serializable

/**
 * Encodes as a single-field object {"client": ...}.
 */
@Serializable
private class ClientBody(val client: String)

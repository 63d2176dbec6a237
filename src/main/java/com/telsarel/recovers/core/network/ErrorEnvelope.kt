package com.telsarel.recovers.core.network

import kotlinx.serialization.Serializable

/**
 * The flat error shape: `{ "error": { code, message, field? } }`.
 */
@Serializable
internal class ErrorEnvelope(val error: Detail) {
    @Serializable
    class Detail(val code: String, val message: String, val field: String? = null)
}

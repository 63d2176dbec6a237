/*
 * Serializable url and state pair; both fields required when decoding.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class KakaoStart(val url: String, val state: String)

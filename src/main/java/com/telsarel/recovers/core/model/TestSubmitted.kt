/*
 * Serializable submission result; both keys are required when decoding, though viewerToken may be
 * null.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TestSubmitted(val id: String, val viewerToken: String?)

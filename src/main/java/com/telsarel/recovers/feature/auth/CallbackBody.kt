/*
 * Serializable JSON body with required code and state strings.
 */
package com.telsarel.recovers.feature.auth

import kotlinx.serialization.Serializable

@Serializable
internal class CallbackBody(val code: String, val state: String)

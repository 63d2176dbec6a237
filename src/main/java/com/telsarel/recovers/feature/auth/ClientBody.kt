/*
 * Serializable JSON body holding one required client string.
 */
package com.telsarel.recovers.feature.auth

import kotlinx.serialization.Serializable

@Serializable
internal class ClientBody(val client: String)

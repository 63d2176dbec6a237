/*
 * Holds one email string that kotlinx.serialization can encode and decode.
 */
package com.telsarel.recovers.feature.auth

import kotlinx.serialization.Serializable

@Serializable
internal class EmailBody(val email: String)

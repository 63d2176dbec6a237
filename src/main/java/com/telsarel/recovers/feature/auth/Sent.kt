/*
 * Holds one boolean flag, sent, that kotlinx.serialization can encode and decode.
 */
package com.telsarel.recovers.feature.auth

import kotlinx.serialization.Serializable

@Serializable
internal class Sent(val sent: Boolean)

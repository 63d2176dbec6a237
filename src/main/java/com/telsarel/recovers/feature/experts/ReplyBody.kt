/*
 * Serializable holder for one reply string, encoded under the key reply.
 */
package com.telsarel.recovers.feature.experts

import kotlinx.serialization.Serializable

@Serializable
internal class ReplyBody(val reply: String)

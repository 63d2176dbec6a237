/*
 * Serializable request body carrying a single reaction, which may be null.
 */
package com.telsarel.recovers.feature.boards

import com.telsarel.recovers.core.model.Reaction
import kotlinx.serialization.Serializable

@Serializable
internal class ReactionBody(val reaction: Reaction?)

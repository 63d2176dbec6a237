/*
 * Serializable class holding one bookmarked flag, encoded via kotlinx.serialization.
 */
package com.telsarel.recovers.feature.boards

import kotlinx.serialization.Serializable

@Serializable internal class BookmarkBody(val bookmarked: Boolean)

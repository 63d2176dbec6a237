/*
 * Request body carrying one flag that marks or unmarks a bookmark.
 */
package com.telsarel.recovers.feature.meetups

import kotlinx.serialization.Serializable

@Serializable
internal class BookmarkBody(val bookmarked: Boolean)

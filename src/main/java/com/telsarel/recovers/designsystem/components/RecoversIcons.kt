/*
 * Maps app-level icon names onto Material icons, mixing outlined and filled styles.
 */
package com.telsarel.recovers.designsystem.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.ui.graphics.vector.ImageVector

/** The icons the app uses beyond Material's core set. */
object RecoversIcons {
    /**
     * Each is a getter, so the Material vector is read on every access rather than stored in this
     * object; views, comment and flag are outlined and the rest filled.
     */
    val views: ImageVector get() = Icons.Outlined.Visibility
    val comment: ImageVector get() = Icons.Outlined.ChatBubbleOutline
    val moreHoriz: ImageVector get() = Icons.Filled.MoreHoriz
    val flag: ImageVector get() = Icons.Outlined.Flag
    val bookmark: ImageVector get() = Icons.Filled.Bookmark
    val bookmarkBorder: ImageVector get() = Icons.Filled.BookmarkBorder
    val thumbDown: ImageVector get() = Icons.Filled.ThumbDown
}

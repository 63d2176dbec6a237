package com.telsarel.recovers.feature.shared

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 「更多」菜单项数据项。
 *
 * 操作作为数据传入，文案由调用方提供；选中时调用 [onSelect]。
 */
data class MoreAction(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val destructive: Boolean = false,
    val onSelect: () -> Unit,
)

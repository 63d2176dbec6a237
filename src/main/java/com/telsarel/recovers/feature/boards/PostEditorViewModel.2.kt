package com.telsarel.recovers.feature.boards

import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.CategoryNode

/**
 * Under a "community" root, only the child whose code matches the board contributes categories,
 * and an unknown board gives an empty list.
 */
internal fun categoriesOf(root: CategoryNode, board: BoardCode): List<CategoryNode> = if (root.code == "community") {
    root.children.firstOrNull { it.code == board.code }?.children ?: emptyList()
} else {
    root.children
}

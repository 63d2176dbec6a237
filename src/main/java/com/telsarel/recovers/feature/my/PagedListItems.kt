package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.telsarel.recovers.designsystem.components.RowDivider

/** Section card content: the rows of a paged list, with a divider between them. */
internal class PagedListItems<T>(
  private val items: List<T>,
  private val row: @Composable (T) -> Unit,
) : @Composable (ColumnScope) -> Unit {

  @Composable
  override fun invoke(scope: ColumnScope) {
    // Dividers go only between rows, never above the first one; an empty list draws nothing at
    // all.
    items.forEachIndexed { index, item ->
      if (index > 0) RowDivider()
      row(item)
    }
  }
}

/*
 * Shows category chips for the test list. It marks the filter's current category as selected and
 * sends chip selections to the view model's selectCategory.
 */
package com.telsarel.recovers.feature.tests

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telsarel.recovers.core.model.CodedRef
import com.telsarel.recovers.designsystem.components.CategoryChips

internal class TestListCategoryChips(
    private val vm: TestListViewModel,
    private val filter: State<TestListViewModel.Filter>
) : @Composable (List<CodedRef>) -> Unit {
    @Composable
    override fun invoke(list: List<CodedRef>) {
        // Each category becomes an id-to-name pair, and the chips keep the input order.
        val cats = list.map { it.id to it.name }
        CategoryChips(cats, filter.value.categoryId, vm::selectCategory)
    }
}

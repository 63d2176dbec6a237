/*
 * Wraps the view model as a (String) -> Unit that forwards each query to its search.
 */
package com.telsarel.recovers.feature.tests

internal class TestListSearchRef(private val viewModel: TestListViewModel) : (String) -> Unit {
    override fun invoke(q: String) = viewModel.search(q)
}

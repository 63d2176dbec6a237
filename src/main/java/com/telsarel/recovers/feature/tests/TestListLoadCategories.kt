/*
 * Callback that asks the view model to load categories each time it is invoked.
 */
package com.telsarel.recovers.feature.tests

internal class TestListLoadCategories(
    private val receiver: TestListViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.loadCategories()
    }
}

/*
 * Callback that asks the view model to load popular tests each time it is invoked.
 */
package com.telsarel.recovers.feature.tests

internal class TestListLoadPopular(
    private val receiver: TestListViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.loadPopular()
    }
}

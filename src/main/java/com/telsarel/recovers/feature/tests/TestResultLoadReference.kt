/*
 * Exposes TestResultViewModel.load as a () -> Unit function value, so a holder can rerun the
 * fetch.
 */
package com.telsarel.recovers.feature.tests

internal class TestResultLoadReference(private val receiver: TestResultViewModel) : () -> Unit {
    override fun invoke() = receiver.load()
}

/*
 * Calls ProfileViewModel.save when invoked, as a no-argument function value.
 */
package com.telsarel.recovers.feature.my

private class SaveAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.save()
}

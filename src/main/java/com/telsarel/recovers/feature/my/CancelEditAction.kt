/*
 * A no-argument function value that calls cancelEdit on the ProfileViewModel.
 */
package com.telsarel.recovers.feature.my

private class CancelEditAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelEdit()
}

/*
 * Exposes TermViewModel.reload as a () -> Unit callback, so each call restarts the term load.
 */
package com.telsarel.recovers.feature.auth

internal class TermReloadAction(private val viewModel: TermViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.reload()
    }
}

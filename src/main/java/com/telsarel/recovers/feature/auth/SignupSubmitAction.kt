/*
 * Exposes SignupViewModel.submit as a () -> Unit callback, so each call submits once.
 */
package com.telsarel.recovers.feature.auth

internal class SignupSubmitAction(
    private val viewModel: SignupViewModel,
) : () -> Unit {
    override fun invoke() { viewModel.submit() }
}

/*
 * Exposes SignupViewModel.sendCode as a () -> Unit callback, so each call sends once.
 */
package com.telsarel.recovers.feature.auth

internal class SignupSendCodeAction(
    private val viewModel: SignupViewModel,
) : () -> Unit {
    override fun invoke() { viewModel.sendCode() }
}

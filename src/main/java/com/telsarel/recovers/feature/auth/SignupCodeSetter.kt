/*
 * Exposes SignupViewModel.setCode as a (String) -> Unit callback, forwarding each value.
 */
package com.telsarel.recovers.feature.auth

internal class SignupCodeSetter(
    private val viewModel: SignupViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) { viewModel.setCode(code) }
}

/*
 * Exposes SignupViewModel.setEmail as a (String) -> Unit callback, forwarding each value.
 */
package com.telsarel.recovers.feature.auth

internal class SignupEmailSetter(
    private val viewModel: SignupViewModel,
) : (String) -> Unit {
    override fun invoke(email: String) { viewModel.setEmail(email) }
}

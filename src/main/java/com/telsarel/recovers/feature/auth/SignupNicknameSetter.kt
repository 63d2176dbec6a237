/*
 * Exposes SignupViewModel.setNickname as a (String) -> Unit callback, forwarding each value.
 */
package com.telsarel.recovers.feature.auth

internal class SignupNicknameSetter(
    private val viewModel: SignupViewModel,
) : (String) -> Unit {
    override fun invoke(nickname: String) { viewModel.setNickname(nickname) }
}

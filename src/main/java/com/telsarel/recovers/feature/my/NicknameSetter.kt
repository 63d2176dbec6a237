/*
 * Forwards each nickname string it receives to ProfileViewModel.setNickname.
 */
package com.telsarel.recovers.feature.my

private class NicknameSetter(private val viewModel: ProfileViewModel) : (String) -> Unit {
    override fun invoke(nickname: String) = viewModel.setNickname(nickname)
}

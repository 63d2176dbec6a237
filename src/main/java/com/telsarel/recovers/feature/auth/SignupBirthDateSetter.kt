/*
 * Exposes SignupViewModel.setBirthDate as a (String?) -> Unit callback and passes null through
 * unchanged.
 */
package com.telsarel.recovers.feature.auth

internal class SignupBirthDateSetter(
    private val viewModel: SignupViewModel,
) : (String?) -> Unit {
    override fun invoke(birthDate: String?) { viewModel.setBirthDate(birthDate) }
}

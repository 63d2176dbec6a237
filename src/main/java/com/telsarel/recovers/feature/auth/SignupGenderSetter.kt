/*
 * Exposes SignupViewModel.setGender as a (Gender) -> Unit callback, forwarding the chosen value
 * unchanged.
 */
package com.telsarel.recovers.feature.auth

import com.telsarel.recovers.core.model.Gender

internal class SignupGenderSetter(
    private val viewModel: SignupViewModel,
) : (Gender) -> Unit {
    override fun invoke(gender: Gender) { viewModel.setGender(gender) }
}

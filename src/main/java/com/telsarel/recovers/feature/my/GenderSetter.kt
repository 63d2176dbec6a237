/*
 * Wraps ProfileViewModel.setGender as a function that takes one Gender value.
 */
package com.telsarel.recovers.feature.my

import com.telsarel.recovers.core.model.Gender

private class GenderSetter(private val viewModel: ProfileViewModel) : (Gender) -> Unit {
    override fun invoke(gender: Gender) = viewModel.setGender(gender)
}

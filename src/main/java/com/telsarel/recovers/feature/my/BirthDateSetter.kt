/*
 * Forwards a nullable birth-date string to the ProfileViewModel's setBirthDate.
 */
package com.telsarel.recovers.feature.my

private class BirthDateSetter(private val viewModel: ProfileViewModel) : (String?) -> Unit {
    override fun invoke(birthDate: String?) = viewModel.setBirthDate(birthDate)
}

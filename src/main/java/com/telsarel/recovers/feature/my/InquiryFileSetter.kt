/*
 * Adapts the view model's setFile into a function value; a null file is forwarded unchanged.
 */
package com.telsarel.recovers.feature.my

import com.telsarel.recovers.feature.shared.ChosenFile

class InquiryFileSetter(
    private val viewModel: InquiryFormViewModel,
) : Function1<ChosenFile?, Unit> {
    override operator fun invoke(file: ChosenFile?) {
        viewModel.setFile(file)
    }
}

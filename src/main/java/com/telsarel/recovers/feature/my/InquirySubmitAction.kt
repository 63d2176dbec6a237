/*
 * Wraps the view model's submit as a no-argument function value.
 */
package com.telsarel.recovers.feature.my

class InquirySubmitAction(
    private val viewModel: InquiryFormViewModel,
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.submit()
    }
}

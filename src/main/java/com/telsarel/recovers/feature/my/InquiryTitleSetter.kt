/*
 * Wraps the view model's setTitle as a function value taking title text.
 */
package com.telsarel.recovers.feature.my

class InquiryTitleSetter(
    private val viewModel: InquiryFormViewModel,
) : Function1<String, Unit> {
    override operator fun invoke(title: String) {
        viewModel.setTitle(title)
    }
}

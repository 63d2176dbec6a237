/*
 * Wraps the view model's setBody as a function value taking body text.
 */
package com.telsarel.recovers.feature.my

class InquiryBodySetter(
    private val viewModel: InquiryFormViewModel,
) : Function1<String, Unit> {
    override operator fun invoke(body: String) {
        viewModel.setBody(body)
    }
}

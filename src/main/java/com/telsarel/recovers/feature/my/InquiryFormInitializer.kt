/*
 * Supplies the factory that builds the inquiry form view model from a captured container and
 * attachment text.
 */
package com.telsarel.recovers.feature.my

import androidx.lifecycle.viewmodel.CreationExtras
import com.telsarel.recovers.di.AppContainer

internal class InquiryFormInitializer(
    private val container: AppContainer,
    private val currentAttachment: String,
) : (CreationExtras) -> InquiryFormViewModel {
    /**
     * The creation extras are ignored, and the second argument is always null.
     */
    override fun invoke(extras: CreationExtras): InquiryFormViewModel = InquiryFormViewModel(
        container,
        null,
        currentAttachment,
    )
}

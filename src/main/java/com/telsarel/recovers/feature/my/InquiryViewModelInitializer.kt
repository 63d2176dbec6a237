/*
 * Creates an InquiryViewModel for one inquiry id from the shared container. The CreationExtras it
 * receives are ignored.
 */
package com.telsarel.recovers.feature.my

import androidx.lifecycle.viewmodel.CreationExtras

import com.telsarel.recovers.di.AppContainer

class InquiryViewModelInitializer(
  private val container: AppContainer,
  private val id: String,
) : (CreationExtras) -> InquiryViewModel {
  override fun invoke(extras: CreationExtras): InquiryViewModel =
    InquiryViewModel(
      container,
      id,
    )
}

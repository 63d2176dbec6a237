/*
 * Builds the view model for the paged list of the viewer's survey results under the "me_surveys"
 * key.
 */
package com.telsarel.recovers.feature.my

import com.telsarel.recovers.core.model.SurveyResult
import androidx.lifecycle.viewmodel.CreationExtras
import com.telsarel.recovers.di.AppContainer

/** ViewModel factory initializer for a paged "my" list — see [MyListViewModel]. */
internal class SurveyResultsInitializer(
  private val container: AppContainer,
) : (CreationExtras) -> MyListViewModel<SurveyResult> {

  /**
   * The creation extras are ignored, and each call makes a new loader.
   */
  override fun invoke(extras: CreationExtras): MyListViewModel<SurveyResult> =
    MyListViewModel(container, "me_surveys", SurveyResultsLoader())
}

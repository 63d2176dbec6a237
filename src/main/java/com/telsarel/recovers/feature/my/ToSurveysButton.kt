/*
 * Shows a secondary button that opens the survey catalog.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.components.SecondaryButton

/** The button that opens the survey catalog. */
internal class ToSurveysButton(private val nav: NavHostController) : @Composable () -> Unit {

  @Composable
  override fun invoke() {
    // The route is a fixed string, while the result row builds its route through SurveysRoutes.
    SecondaryButton(
      text = stringResource(R.string.me_surveys_toSurveys),
      onClick = { nav.navigate("surveys/list") },
    )
  }
}

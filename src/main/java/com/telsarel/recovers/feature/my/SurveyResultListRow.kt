/*
 * Renders one past survey result as a tappable row with a bold title line and a muted line that
 * joins the outcome label with the day it was created. Tapping navigates to the detail route built
 * from the result's id. The ColumnScope passed in at construction supplies the weight modifier for
 * the text column.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.SurveyResult
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.feature.surveys.SurveysRoutes

/** One past survey result. Tapping opens its result detail. */
internal class SurveyResultListRow(
  private val nav: NavHostController,
  private val scope: ColumnScope,
  private val colors: RecoversColors,
) : @Composable (SurveyResult) -> Unit {

  @Composable
  override fun invoke(result: SurveyResult) {
    ListRow(onClick = { nav.navigate(SurveysRoutes.result(result.id)) }) {
      // Modifier.weight is only reachable inside a ColumnScope, hence the with(scope) around it.
      Column(
        modifier = with(scope) { Modifier.weight(1f) },
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        Text(
          text = result.survey.title,
          style = RecoversType.bodyBold,
          color = colors.textPrimary,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // Without an outcome, a placeholder label is shown instead.
        val tag = result.result?.label ?: stringResource(R.string.me_surveys_resultGone)
        // For example, a label of Mild gives "Mild · " followed by the formatted day; each line is
        // cut to one line with an ellipsis.
        Text(
          text = "$tag · ${KoreanDate.day(result.createdAt)}",
          style = RecoversType.small,
          color = colors.textMuted,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}

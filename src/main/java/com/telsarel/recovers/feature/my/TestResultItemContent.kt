/*
 * Returns a composable lambda that draws one test result as a clickable row with a theme bar and
 * two lines of text. Tapping the row navigates to that result's route by its id. The caller passes
 * in the scope, which supplies the weight modifier, so the text column takes the space the theme
 * bar leaves. The caller also passes the theme colors, and the row is tagged for UI tests.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.TestResultSummary
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ThemeBar
import com.telsarel.recovers.feature.tests.TestsRoutes

/** 검사 결과 한 줄: 탭하면 해당 결과 화면으로 이동한다. */
@Composable
fun TestResultItemContent(nav: NavHostController, scope: ColumnScope, colors: RecoversColors): @Composable (TestResultSummary) -> Unit = { result ->
    ListRow(
        onClick = { nav.navigate(TestsRoutes.result(result.id)) },
        modifier = Modifier.testTag("myTestResult"),
        content = {
            ThemeBar(result.test.themeColor)
            Column(
                modifier = with(scope) { Modifier.weight(1f) },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The title is limited to one line and ends with an ellipsis when it is too long,
                // so long test names keep every row the same height.
                Text(
                    result.test.title,
                    style = RecoversType.bodyBold,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The status and total score fill the format string's two arguments in that order,
                // and a middle dot then joins the creation day from KoreanDate.
                Text(
                    stringResource(R.string.me_tests_row, result.status, result.totalScore) +
                        " · ${KoreanDate.day(result.createdAt)}",
                    style = RecoversType.small,
                    color = colors.textMuted,
                )
            }
        },
    )
}

/*
 * Shows a secondary button that navigates from the test results list to the list of tests.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.TestKind
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.feature.tests.TestsRoutes

/** "마이 > 검사 결과" 목록의 버튼: 검사 목록([TestKind.Test])으로 이동한다. */
@Composable
fun TestResultsButtonContent(nav: NavHostController) {
    // The route always opens the Test kind of the list, not other kinds.
    SecondaryButton(
        text = stringResource(R.string.me_tests_toTests),
        onClick = { nav.navigate(TestsRoutes.list(TestKind.Test)) },
    )
}

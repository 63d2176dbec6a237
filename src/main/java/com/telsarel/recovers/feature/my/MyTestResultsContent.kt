/*
 * Shows the current member's test results as a paged list. A MyListViewModel of TestResultSummary
 * is built by myTestResultsViewModel from the app container under its own key. It feeds
 * MyPagedList together with the description and empty texts, a button content for the empty case
 * and a row renderer.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.TestResultSummary
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.di.LocalAppContainer

// Sub screen content listing the current user's test results
@Composable
fun ColumnScope.MyTestResultsContent(nav: NavHostController, me: Me) {
    val container = LocalAppContainer.current
    val viewModel: MyListViewModel<TestResultSummary> = viewModel(
        key = "my-test-results",
        factory = viewModelFactory {
            // Runs only when no ViewModel exists yet under key "my-test-results", so the
            // container is fixed at first creation; the distinct key
            // keeps this list's state apart from other MyListViewModel lists.
            initializer { myTestResultsViewModel(container) }
        })
    val colors = RecoversTheme.colors

    MyPagedList(
        vm = viewModel,
        description = stringResource(R.string.me_tests_description),
        empty = stringResource(R.string.me_tests_empty),
        emptyContent = { TestResultsButtonContent(nav) },
        row = TestResultItemContent(nav = nav, this, colors)
    )
}

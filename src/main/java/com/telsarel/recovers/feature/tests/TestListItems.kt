/*
 * Renders the given test summaries as a column of cards spaced 12 dp apart, each card's callback
 * calling open with that test's id.
 */
package com.telsarel.recovers.feature.tests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.core.model.TestSummary

@Composable
internal fun TestListItems(items: List<TestSummary>, open: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        for (test in items) TestCard(test) { open(test.id) }
    }
}

/*
 * Renders challenge entries as a vertical run of EntryRow items, each given the same navigation
 * controller and view model, with a RowDivider between neighbours.
 */
package com.telsarel.recovers.feature.challenges

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.telsarel.recovers.core.model.ChallengeEntry
import com.telsarel.recovers.designsystem.components.RowDivider

internal class EntryListContent(
    private val items: List<ChallengeEntry>,
    private val nav: NavHostController,
    private val vm: ChallengeDetailViewModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        items.forEachIndexed { i, entry ->
            if (i > 0) RowDivider()
            EntryRow(nav, vm, entry)
        }
    }
}

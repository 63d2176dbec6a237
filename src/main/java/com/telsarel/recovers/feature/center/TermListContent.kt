/*
 * Shows term summaries as tappable rows in one unpadded SectionCard, each navigating to the route
 * CenterRoutes builds from that term's code.
 */
package com.telsarel.recovers.feature.center

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telsarel.recovers.core.model.TermSummary
import com.telsarel.recovers.designsystem.components.MenuRow
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.designsystem.components.SectionCard

/** Terms card of [TermListScreen]; each row opens the term's page. */
internal class TermListContent(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(terms: List<TermSummary>) {
        SectionCard(Modifier, false, contentPadding = 0.dp) {
            // A divider precedes every row except the first, so three terms get two dividers, and
            // an empty list leaves the card empty.
            terms.forEachIndexed { index, term ->
                if (index > 0) RowDivider()
                MenuRow(term.title, { nav.navigate(CenterRoutes.term(term.code)) })
            }
        }
    }
}

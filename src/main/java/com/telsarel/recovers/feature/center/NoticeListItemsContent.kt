/*
 * Puts the given notice summaries into one SectionCard with zero content padding and hands both
 * the list and the navigation controller to NoticeListRows, which draws the rows.
 */
package com.telsarel.recovers.feature.center

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telsarel.recovers.core.model.NoticeSummary
import com.telsarel.recovers.designsystem.components.SectionCard

/** Card-wrapped notice rows of [NoticeListScreen]. */
internal class NoticeListItemsContent(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(items: List<NoticeSummary>) {
        SectionCard(Modifier, false, contentPadding = 0.dp) {
            NoticeListRows(items, nav)
        }
    }
}

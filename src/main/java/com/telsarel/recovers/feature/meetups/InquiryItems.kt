/*
 * Renders each inquiry as an InquiryItem inside the caller's column, with a RowDivider only
 * between neighbours. Three inquiries give two dividers, and an empty list renders nothing.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.telsarel.recovers.core.model.MeetupInquiry
import com.telsarel.recovers.designsystem.components.RowDivider

/** Section card content: one row per inquiry, separated by dividers. */
@Composable
internal fun ColumnScope.InquiryRows(
    items: List<MeetupInquiry>, nav: NavHostController, vm: MeetupInquiriesViewModel,
) {
    items.forEachIndexed { index, inquiry ->
        if (index > 0) {
            RowDivider()
        }
        InquiryItem(nav, vm, inquiry)
    }
}

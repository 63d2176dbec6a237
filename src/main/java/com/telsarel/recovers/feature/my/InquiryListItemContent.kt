/*
 * Lays out the content of one inquiry list row: an answered pill, the title and the creation day,
 * placed inside a column scope the caller supplies.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.telsarel.recovers.core.model.InquirySummary
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType

class InquiryListItemContent(
    private val inquiry: InquirySummary,
    private val colors: RecoversColors,
    private val scope: ColumnScope,
) {
    @Composable
    operator fun invoke() {
        AnsweredPill(answered = inquiry.answered)
        Text(
            text = inquiry.title,
            style = RecoversType.body,
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = with(scope) { Modifier.weight(1f) },
        )
        // The date is formatted from createdAt by KoreanDate.day.
        Text(
            text = KoreanDate.day(inquiry.createdAt),
            style = RecoversType.small,
            color = colors.textMuted,
        )
    }
}

/*
 * Renders a loaded inquiry's detail in a fixed order: the answered pill, the title, the creation
 * day and time, a divider, the body, and an attachment link when one exists.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Inquiry
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.feature.shared.FileLink

@Composable
internal fun InquirySectionContent(found: Inquiry, colors: RecoversColors, sectionCard: ColumnScope) {
    AnsweredPill(found.answered)
    Text(found.title, style = RecoversType.heading, color = colors.textPrimary)
    Text(KoreanDate.dayTime(found.createdAt), style = RecoversType.small, color = colors.textMuted)
    HorizontalDivider(color = colors.border)
    Text(found.body, style = RecoversType.body, color = colors.textPrimary)
    // When attachmentUrl is null, no link is emitted. Otherwise the URL is shown under a fixed
    // label.
    found.attachmentUrl?.let { FileLink(stringResource(R.string.me_inquiries_attachment), it) }
}

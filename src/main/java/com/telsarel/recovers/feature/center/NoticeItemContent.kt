/*
 * Renders one already loaded Notice inside a single SectionCard, top to bottom: an optional pinned
 * pill, the title, a row with the creation day and view count, a divider, the HTML body, and an
 * attachment link. Colors come from the injected RecoversColors, and the container supplies only
 * apiBase for the HTML view.
 */
package com.telsarel.recovers.feature.center

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Notice
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.FileLink

/**
 * Card-wrapped notice detail of [NoticeScreen] — pinned pill, metadata,
 * HTML body, attachment.
 */
internal class NoticeItemContent(
    private val colors: RecoversColors,
    private val container: AppContainer,
) {

    @Composable
    operator fun invoke(notice: Notice) {
        SectionCard {
            // Only pinned notices get the brand-colored pill, so unpinned ones start directly with
            // the title.
            if (notice.pinned) {
                Pill(stringResource(R.string.center_notices_pinned), colors.brand, colors.onBrand)
            }
            Text(notice.title, color = colors.textPrimary, style = RecoversType.title)
            // The date and view count sit side by side, 12dp apart and aligned to their tops.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(KoreanDate.day(notice.createdAt), color = colors.textMuted, style = RecoversType.small)
                // The count is run through formatCount first, then inserted into the localized
                // views string.
                Text(
                    stringResource(R.string.center_notices_views, formatCount(notice.viewCount)),
                    color = colors.textMuted,
                    style = RecoversType.small,
                )
            }
            HorizontalDivider(color = colors.border)
            // The raw bodyHtml is passed to HtmlView together with the container's apiBase.
            HtmlView(html = notice.bodyHtml, apiBase = container.apiBase)
            // When attachmentUrl is null, no FileLink is emitted at all.
            notice.attachmentUrl?.let { url ->
                FileLink(stringResource(R.string.center_notices_attachment), url)
            }
        }
    }
}

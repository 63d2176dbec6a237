package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telsarel.recovers.core.model.MeetupDetail
import com.telsarel.recovers.core.model.MeetupStatus
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import java.time.Instant
import kotlinx.coroutines.delay

@Composable
private fun Heading(detail: MeetupDetail) {
    val colors = RecoversTheme.colors
    // 카운트다운 갱신을 위한 현재 시각 — 60초마다 갱신한다.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, so the loop starts once and is cancelled when Heading leaves composition.
    // Each write to now recomposes and refreshes the countdown. The first update comes 60 seconds
    // after entry, so the text can lag by up to a minute.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            now = Instant.now()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            KindBadge(detail.kind)
            SaleStateBadge(detail.saleState)
        }
        Text(
            text = detail.title,
            modifier = Modifier.testTag("meetupTitle"),
            color = colors.textPrimary,
            style = RecoversType.title,
        )
        // Skipping the Text when the list is empty avoids an extra 10.dp gap from spacedBy. Two
        // presenters join as "A, B".
        if (detail.presenters.isNotEmpty()) {
            val presenterNames = detail.presenters.joinToString(", ") { it.displayName }
            Text(
                text = presenterNames,
                color = colors.textSoft,
                style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        MeetupPrice(detail.listPriceKrw, detail.priceKrw)
        // As with presenters, an empty summary adds no gap.
        if (detail.summary.isNotEmpty()) {
            Text(
                text = detail.summary,
                color = colors.textSoft,
                style = RecoversType.body.copy(fontSize = 15.sp),
            )
        }
        // 개최까지 남은 시간 — Published 모임에만 보여 준다.
        val countdown = countdownText(detail, now)
        // countdownText runs for every status, but the chip appears only for Published and a
        // non-null result.
        if (detail.status == MeetupStatus.Published && countdown != null) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(colors.brandSoft)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative and the countdown text carries the meaning, so
                // contentDescription is null.
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.brandStrong,
                )
                Text(
                    text = countdown,
                    color = colors.brandStrong,
                    style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

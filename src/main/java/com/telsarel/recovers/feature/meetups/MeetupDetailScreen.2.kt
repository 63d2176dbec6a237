package com.telsarel.recovers.feature.meetups

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.MeetupDetail
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.SectionCard

// This file holds part of the meetup detail screen: the countdown label,
// the info card with its rows, and the duration formatter.

@Composable
private fun countdownText(d: MeetupDetail, now: java.time.Instant): String? {
    // Every countdown case maps to a string. Only a past meetup that has also ended yields null.
    return when (val c = com.telsarel.recovers.core.util.KoreanDate.countdown(d.startsAt, now)) {
        is com.telsarel.recovers.core.util.KoreanDate.Countdown.Days ->
            stringResource(R.string.meetups_countdown_days, c.n)
        // Once the start has passed, the label reads "live" until the end time and is then dropped
        // (null), so a finished meetup shows no countdown.
        com.telsarel.recovers.core.util.KoreanDate.Countdown.Past ->
            if (now.isBefore(com.telsarel.recovers.core.util.KoreanDate.parse(d.endsAt))) {
                stringResource(R.string.meetups_countdown_live)
            } else {
                null
            }
        is com.telsarel.recovers.core.util.KoreanDate.Countdown.Minutes ->
            stringResource(R.string.meetups_countdown_minutes, c.n)
        is com.telsarel.recovers.core.util.KoreanDate.Countdown.Hours ->
            stringResource(R.string.meetups_countdown_hours, c.hours, c.minutes)
    }
}

@Composable
private fun Info(d: MeetupDetail) {
    val c = RecoversTheme.colors
    // The context is read here during composition because the clickable lambda below is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current
    val body = RecoversType.body.copy(fontSize = 15.sp)
    SectionCard(spacing = 14.dp) {
        Text(
            stringResource(R.string.meetups_detail_info),
            style = RecoversType.heading.copy(fontWeight = FontWeight.Bold),
            color = c.textPrimary,
        )
        InfoRow(
            icon = Icons.Filled.DateRange,
            label = stringResource(R.string.meetups_detail_when),
        ) {
            Text(
                com.telsarel.recovers.core.util.KoreanDate.formatLong(d.startsAt),
                style = body,
                color = c.textPrimary,
            )
        }
        InfoRow(
            icon = Icons.Filled.Place,
            label = stringResource(R.string.meetups_detail_where),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    d.locationName,
                    style = body.copy(fontWeight = FontWeight.SemiBold),
                    color = c.textPrimary,
                )
                val address = d.locationAddress
                // The address line and its map link appear only when an address exists. The
                // location name is always shown.
                if (address != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            address,
                            style = RecoversType.small,
                            color = c.textSecondary,
                        )
                        Text(
                            stringResource(R.string.meetups_detail_openMaps),
                            style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                            color = c.brand,
                            modifier = Modifier.clickable {
                                val loc = android.net.Uri.encode(address)
                                // With a geo URI whose coordinates are 0,0, a map app searches for
                                // the q text. The address is encoded first so that spaces, commas
                                // and '&' stay inside the query.
                                val uri = android.net.Uri.parse("geo:0,0?q=$loc")
                                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
                                context.startActivity(intent)
                            },
                        )
                    }
                }
            }
        }
        InfoRow(
            icon = Icons.Filled.DateRange,
            label = stringResource(R.string.meetups_detail_duration),
        ) {
            Text(
                durationText(d.durationMin),
                style = body,
                color = c.textPrimary,
            )
        }
        InfoRow(
            icon = Icons.Filled.Person,
            label = stringResource(R.string.meetups_detail_capacity),
        ) {
            Text(
                stringResource(R.string.meetups_detail_capacityValue, d.capacity),
                style = body,
                color = c.textPrimary,
            )
        }
        InfoRow(
            icon = Icons.Filled.Info,
            label = stringResource(R.string.meetups_detail_seatsLeftLabel),
        ) {
            Text(
                stringResource(R.string.meetups_detail_seatsLeft, d.seatsLeft, d.capacity),
                style = body,
                color = c.textPrimary,
            )
        }
        InfoRow(
            icon = Icons.Filled.DateRange,
            label = stringResource(R.string.meetups_detail_saleEnds),
        ) {
            Text(
                com.telsarel.recovers.core.util.KoreanDate.formatLong(d.saleEndsAt),
                style = body,
                color = c.textPrimary,
            )
        }
        InfoRow(
            icon = Icons.Filled.Info,
            label = stringResource(R.string.meetups_detail_cancelDeadline),
        ) {
            Text(
                stringResource(R.string.meetups_detail_cancelDeadlineValue),
                style = body,
                color = c.textPrimary,
            )
        }
    }
}

@Composable
private fun durationText(minutes: Int): String {
    // Integer division splits the total: 90 gives 1 h 30 m, 45 gives 0 h 45 m, and 120 gives 2 h 0
    // m.
    val h = minutes / 60
    val m = minutes % 60
    return when {
        // An h of zero takes the minutes-only form, so 0 prints as zero minutes rather than an
        // empty hours form.
        h == 0 -> stringResource(R.string.meetups_duration_minutes, m)
        // Whole hours drop the minutes part, so 120 prints as two hours.
        m == 0 -> stringResource(R.string.meetups_duration_hours, h)
        else -> stringResource(R.string.meetups_duration_hoursMinutes, h, m)
    }
}

@Composable
private fun InfoRow(
    icon: ImageVector,
    label: String,
    content: @Composable () -> Unit,
) {
    val c = RecoversTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative because the label text beside it names the row. Padding after
        // size keeps the box at 20dp and pushes the glyph 2dp down to meet the label's first line.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp).padding(top = 2.dp),
            tint = c.brand,
        )
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            Text(
                label,
                style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                color = c.textMuted,
            )
            // The caller's content sits under the label in the same column, 3dp apart.
            content()
        }
    }
}

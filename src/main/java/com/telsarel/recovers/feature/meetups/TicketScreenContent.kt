/*
 * Lays out a meetup ticket screen body as a padded card with the ticket details, followed by a
 * centered hint caption.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.MeetupTicket
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.SectionCard

/**
 * Emits two sibling composables without a wrapping layout, so the caller's container decides how
 * they are arranged.
 */
@Composable
internal fun TicketScreenContent(colors: RecoversColors, ticket: MeetupTicket) {
    SectionCard(contentPadding = 16.dp) { ticketSectionContent(colors, ticket) }
    // fillMaxWidth lets TextAlign.Center center the hint across the full width, not just its own
    // text bounds.
    Text(
        stringResource(R.string.meetups_ticket_hint),
        color = colors.textSoft,
        style = RecoversType.caption,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

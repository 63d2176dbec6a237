/*
 * Shows one meetup ticket. TicketScreen gets a TicketViewModel keyed by the ticket id and collects
 * its ticket state while the screen's lifecycle is at least started. It hands that state to
 * Loadable, whose content lambda receives a MeetupTicket and passes it to StatusBadge and
 * TicketScreenContent. ticketSectionContent lays out the meetup details, the code grouped by
 * spaced, and two TicketLine rows. Colors are read once from RecoversTheme and passed down as a
 * parameter, but StatusBadge reads the theme itself.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.MeetupTicket
import com.telsarel.recovers.core.model.TicketStatus
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.di.LocalAppContainer

/**
 * Ticket screen for a meetup: loads the ticket by id and shows it inside a
 * scrolling sub-screen with a back action.
 *
 * Status states: `issued`, `checked_in`, `void`.
 */
@Composable
fun TicketScreen(
    nav: NavHostController,
    id: String,
) {
    val container = LocalAppContainer.current
    // The key gives each ticket id its own ViewModel entry, so opening a second ticket does not
    // reuse the one made for the first. The factory runs only when no ViewModel exists yet for
    // that key, capturing the current container and id.
    val vm: TicketViewModel =
        viewModel(
            key = "ticket-$id",
            factory =
                viewModelFactory {
                    initializer { TicketViewModel(container, id) }
                },
        )
    // The delegated read recomposes the screen whenever the ViewModel publishes a new ticket
    // state.
    val state by vm.ticket.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors

    // Back pops the navigation stack instead of navigating to a fixed route.
    ScrollingSubScreen(title = stringResource(R.string.meetups_ticket_title), onBack = { nav.popBackStack() }) {
        // Retry calls the ViewModel's own load, so a failed fetch is retried without building a
        // new ViewModel.
        Loadable(state = state, onRetry = vm::load) { ticket ->
            StatusBadge(ticket)
            TicketScreenContent(colors, ticket)
        }
    }
}

/**
 * The ticket card's content: the meetup (title, time, venue), the ticket code grouped for reading
 * aloud, and the attendee and order number to match against at the door.
 */
@Composable
internal fun ColumnScope.ticketSectionContent(colors: RecoversColors, ticket: MeetupTicket) {
    // This column keeps the default start alignment, and the centering below applies only to the
    // code block.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            ticket.meetup.title,
            style = RecoversType.heading.copy(fontWeight = FontWeight.Bold),
            color = colors.textPrimary,
        )
        // The start and end times go to one dayRange call, which renders the pair as a single
        // line.
        Text(
            KoreanDate.dayRange(ticket.meetup.startsAt, ticket.meetup.endsAt),
            style = RecoversType.caption,
            color = colors.textSoft,
        )
        Text(ticket.meetup.venueName, style = RecoversType.caption, color = colors.textSoft)
    }
    // Modifier.align is available here only because the function extends ColumnScope; it centers
    // this block within the caller's column.
    Column(
        modifier = Modifier.align(Alignment.CenterHorizontally),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            stringResource(R.string.meetups_ticket_code),
            style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
            color = colors.textMuted,
        )
        // Tabular figures keep the two code groups the same width, so the code reads evenly.
        Text(
            spaced(ticket.code),
            style = RecoversType.title.copy(fontSize = 28.sp, fontFeatureSettings = "tnum", letterSpacing = 2.sp),
            color = colors.brandStrong,
        )
    }
    // Labels come from string resources, while values are printed exactly as stored on the ticket.
    TicketLine(colors, stringResource(R.string.meetups_ticket_attendee), ticket.attendeeName)
    TicketLine(colors, stringResource(R.string.meetups_ticket_orderNumber), ticket.orderNumber)
}

/** A label on the start edge and its value on the end edge. */
@Composable
private fun TicketLine(colors: RecoversColors, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the label all width the value doesn't need, which pushes the value to
        // the end edge. A long value narrows the label rather than wrapping itself first.
        Text(label, style = RecoversType.caption, color = colors.textMuted, modifier = Modifier.weight(1f))
        Text(value, style = RecoversType.bodyBold, color = colors.textPrimary)
    }
}

/** Groups an 8-char code as `ABCD EFGH`; other lengths are returned unchanged. */
private fun spaced(code: String): String =
    if (code.length == 8) "${code.substring(0, 4)} ${code.substring(4)}" else code

/**
 * Picks the pill's text and colors from the ticket status: brand colors for issued, the hope color
 * for checked in, and the destructive color for void.
 */
@Composable
private fun StatusBadge(ticket: MeetupTicket) {
    val colors = RecoversTheme.colors
    when (ticket.status) {
        TicketStatus.Issued ->
            Pill(
                text = stringResource(R.string.meetups_ticket_status_issued),
                containerColor = colors.brandSoft,
                contentColor = colors.brandStrong,
            )
        TicketStatus.CheckedIn -> {
            // Shows the check-in time when known, otherwise the plain
            // "checked in" label.
            val checkedAt = ticket.checkedInAt
            val label =
                if (checkedAt != null) {
                    stringResource(
                        R.string.meetups_ticket_checkedInAt,
                        KoreanDate.dayTime(checkedAt),
                    )
                } else {
                    stringResource(R.string.meetups_ticket_status_checked_in)
                }
            // The background is the text color at 12% alpha, so the pill is a pale tint of the
            // same hue.
            Pill(
                text = label,
                containerColor = colors.hope.copy(alpha = 0.12f),
                contentColor = colors.hope,
            )
        }
        // The void tint uses 10% alpha, slightly lighter than the 12% used for checked in.
        TicketStatus.Void ->
            Pill(
                text = stringResource(R.string.meetups_ticket_status_void),
                containerColor = colors.destructive.copy(alpha = 0.1f),
                contentColor = colors.destructive,
            )
    }
}

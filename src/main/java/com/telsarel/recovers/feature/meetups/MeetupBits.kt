/*
 * Turns meetup kinds, sale states and order statuses into localized labels and colored pill
 * badges, then assembles them into the card that shows one meetup summary. The label functions
 * pick a string resource per enum value. Each badge pairs that label with a container and content
 * color from the theme and hands both to Pill. MeetupCard combines the badges, priceText and
 * IconLine rows into a single clickable card. Every function here reads resources or theme colors,
 * so each can only be called from inside a composable.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.MeetupKind
import com.telsarel.recovers.core.model.MeetupSummary
import com.telsarel.recovers.core.model.OrderStatus
import com.telsarel.recovers.core.model.SaleState
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.core.util.formatKrw
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.Thumbnail

/** Shared badges & presentation helpers for the Meetups slice. */

@Composable
internal fun saleStateLabel(state: SaleState): String = stringResource(
    when (state) {
        // The when is used as an expression with no else branch, so a new SaleState value will not
        // compile until it gets a string here and a color pair in SaleStateBadge.
        SaleState.BeforeSale -> R.string.meetups_sale_before_sale
        SaleState.Open -> R.string.meetups_sale_open
        SaleState.ClosingSoon -> R.string.meetups_sale_closing_soon
        SaleState.SoldOut -> R.string.meetups_sale_sold_out
        SaleState.SaleEnded -> R.string.meetups_sale_sale_ended
        SaleState.Ended -> R.string.meetups_sale_ended
        SaleState.Cancelled -> R.string.meetups_sale_cancelled
    },
)

/**
 * Resolves the kind's label through stringResource, so the text follows the current locale.
 */
@Composable
internal fun kindLabel(kind: MeetupKind): String = stringResource(
    when (kind) {
        MeetupKind.Lecture -> R.string.meetups_kinds_lecture
        MeetupKind.Workshop -> R.string.meetups_kinds_workshop
        MeetupKind.Social -> R.string.meetups_kinds_social
    },
)

/**
 * Each order status has its own string, even those that share a badge color in OrderStatusBadge.
 */
@Composable
internal fun orderStatusLabel(status: OrderStatus): String = stringResource(
    when (status) {
        OrderStatus.Held -> R.string.meetups_orders_status_held
        OrderStatus.PendingPayment -> R.string.meetups_orders_status_pending_payment
        OrderStatus.Paid -> R.string.meetups_orders_status_paid
        OrderStatus.HoldExpired -> R.string.meetups_orders_status_hold_expired
        OrderStatus.PaymentFailed -> R.string.meetups_orders_status_payment_failed
        OrderStatus.CancelRequested -> R.string.meetups_orders_status_cancel_requested
        OrderStatus.Refunded -> R.string.meetups_orders_status_refunded
        OrderStatus.Cancelled -> R.string.meetups_orders_status_cancelled
    },
)

/**
 * Colors a sale-state pill: Open gets the soft brand tint, ClosingSoon the solid brand fill so it
 * stands out more, the pre- and post-sale states share muted grey, and SoldOut and Cancelled share
 * a faint destructive tint.
 */
@Composable
internal fun SaleStateBadge(state: SaleState) {
    val c = RecoversTheme.colors
    val (bg, fg) = when (state) {
        SaleState.Open -> c.brandSoft to c.brandStrong
        SaleState.BeforeSale, SaleState.SaleEnded, SaleState.Ended -> c.muted to c.textSoft
        SaleState.ClosingSoon -> c.brand to c.onBrand
        // The background is the destructive color at 10% alpha, so the pill reads as a light wash
        // behind full-strength destructive text.
        SaleState.SoldOut, SaleState.Cancelled -> c.destructive.copy(alpha = 0.1f) to c.destructive
    }
    Pill(text = saleStateLabel(state), containerColor = bg, contentColor = fg)
}

/**
 * Every kind uses the same expert-level accent; only the label differs between kinds.
 */
@Composable
internal fun KindBadge(kind: MeetupKind) {
    val c = RecoversTheme.colors
    Pill(text = kindLabel(kind), containerColor = c.levelExpert.copy(alpha = 0.12f), contentColor = c.levelExpert)
}

@Composable
internal fun OrderStatusBadge(status: OrderStatus) {
    val c = RecoversTheme.colors
    // Paid is the only status shown in the hope color, and Refunded is the only one shown in
    // neutral muted grey.
    val (bg, fg) = when (status) {
        OrderStatus.Paid -> c.hope.copy(alpha = 0.12f) to c.hope
        // Both held and awaiting-payment orders look like an open sale, in the soft brand tint.
        OrderStatus.Held, OrderStatus.PendingPayment -> c.brandSoft to c.brandStrong
        OrderStatus.HoldExpired, OrderStatus.PaymentFailed, OrderStatus.Cancelled ->
            c.destructive.copy(alpha = 0.1f) to c.destructive
        // A pending cancellation gets the expert accent at 12% alpha, which keeps it apart from
        // finished cancellations in destructive red.
        OrderStatus.CancelRequested -> c.levelExpert.copy(alpha = 0.12f) to c.levelExpert
        OrderStatus.Refunded -> c.muted to c.textSoft
    }
    Pill(text = orderStatusLabel(status), containerColor = bg, contentColor = fg)
}

/** Formats a price, or the free label when the price is zero. */
@Composable
internal fun priceText(priceKrw: Int): String =
    if (priceKrw == 0) stringResource(R.string.meetups_free)
    else stringResource(R.string.meetups_price, formatKrw(priceKrw))

/** A single meetup card — poster + kind/sale badges + title + date/venue + price. */
@Composable
internal fun MeetupCard(meetup: MeetupSummary, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // Renders one MeetupSummary and calls onOpen when any part of the card is tapped.
    val c = RecoversTheme.colors
    // clip comes before border, background and clickable, so the fill and the tap ripple both stay
    // inside the rounded corners; the test tag lets UI tests find each card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.corner))
            .border(1.dp, c.border, RoundedCornerShape(Dimens.corner))
            .background(c.surface)
            .clickable(onClick = onOpen)
            .testTag("meetupCard"),
    ) {
        // With a null posterUrl the poster is left out and the card starts with the badges. A
        // poster on a 320dp-wide card is 180dp tall because of the 16:9 ratio.
        meetup.posterUrl?.let { url ->
            Thumbnail(
                media = url,
                vector = Icons.Filled.DateRange,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            )
        }
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                KindBadge(meetup.kind)
                SaleStateBadge(meetup.saleState)
            }
            // A long title wraps to at most two lines and then ends with an ellipsis.
            Text(
                text = meetup.title,
                style = RecoversType.bodyBold.copy(fontWeight = FontWeight.Bold),
                color = c.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The date line shows the start-to-end range that KoreanDate.dayRange builds from
                // startsAt and endsAt.
                IconLine(
                    Icons.Filled.DateRange,
                    KoreanDate.dayRange(meetup.startsAt, meetup.endsAt),
                )
                IconLine(Icons.Filled.Place, meetup.venueName)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the price take all the free width, which pushes the seats count
                // to the right edge. A price of 0 shows the free label instead of an amount.
                Text(
                    text = priceText(meetup.priceKrw),
                    style = RecoversType.bodyBold,
                    color = c.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                // The seats-left count is shown only while the sale state reports itself as
                // buyable; in any other state the row holds just the price.
                if (meetup.saleState.isBuyable) {
                    Text(
                        text = stringResource(R.string.meetups_seatsLeft, meetup.seatsLeft),
                        style = RecoversType.small,
                        color = c.textMuted,
                    )
                }
            }
        }
    }
}

/** A small icon + text row used on cards. */
@Composable
internal fun IconLine(icon: ImageVector, text: String) {
    val c = RecoversTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The icon has no content description because the text next to it carries the meaning; a
        // single line with an ellipsis keeps each row the same height.
        Icon(icon, contentDescription = null, tint = c.textMuted, modifier = Modifier.size(14.dp))
        Text(
            text = text,
            style = RecoversType.small,
            color = c.textSoft,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

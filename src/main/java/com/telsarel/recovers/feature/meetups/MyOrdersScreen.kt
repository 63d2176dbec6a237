/*
 * Shows the signed-in member's orders as a paged list of cards. Each card offers a ticket or
 * meetup link and, when allowed, a cancel action. MyOrdersScreen builds MyOrdersViewModel from the
 * app container, collects its list state, loading flag, busy flag and message stream, and hands
 * the list to PagedResult, which renders an OrderCard per order. Tapping cancel only stores that
 * order in local state; the confirm dialog then clears it and calls vm.cancel, whose messages come
 * back as toasts. OutlineAction is the bordered text button used for the fallback and cancel
 * actions.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController

import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.Order
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.core.util.formatKrw
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ConfirmDialog
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.MemberOnly
import com.telsarel.recovers.feature.shared.PagedResult

/** 내 주문 — 회원 전용. 티켓 열기 / 경로 없는 주문은 폴백, 체험 취소. */
@Composable
fun MyOrdersScreen(nav: NavHostController) {
    val container = LocalAppContainer.current
    // The factory captures the container so the view model is built with its dependencies;
    // viewModel() returns the same instance to later recompositions under the same
    // ViewModelStoreOwner.
    val vm: MyOrdersViewModel = viewModel(
        factory = viewModelFactory { initializer { MyOrdersViewModel(container) } }
    )
    // Collection pauses while the lifecycle is below STARTED, so the list, loading flag and busy
    // flag only update while the screen is visible.
    val list by vm.list.state.collectAsStateWithLifecycle()
    val loadingMore by vm.list.loading.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val toast = rememberToast()
    // Order awaiting cancel confirmation; null hides the dialog. It is held with remember, not
    // rememberSaveable, so a configuration change drops a pending confirmation.
    var cancelling by remember { mutableStateOf<Order?>(null) }

    // Keyed on Unit, so one collector starts when the screen enters composition and runs until it
    // leaves; each message becomes one toast.
    LaunchedEffect(Unit) { vm.messages.collect { msg -> toast(msg) } }
    // Resolved here because stringResource only works during composition, not inside the onConfirm
    // lambda; the text is handed to vm.cancel as its success message.
    val cancelled = stringResource(R.string.meetups_orders_cancelled)
    ScrollingSubScreen(stringResource(R.string.meetups_orders_title), { nav.popBackStack() }) {
        ScreenLead(stringResource(R.string.meetups_orders_description))
        MemberOnly {
            PagedResult(
                list = vm.list,
                state = list,
                dimmed = loadingMore,
                empty = stringResource(R.string.meetups_orders_empty),
            ) { orders ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    orders.forEach { order ->
                        OrderCard(order, nav, onCancel = { cancelling = order })
                    }
                }
            }
            // The explicit cast is needed because a delegated local cannot be smart-cast. The
            // check uses meta.total, so the meetups link appears only when the whole result set is
            // empty, not just a page.
            if (list is UiState.Data && (list as UiState.Data).value.meta.total == 0) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    SecondaryButton(
                        stringResource(R.string.meetups_orders_toMeetups),
                        { nav.navigate("meetups/index") }, Modifier.widthIn(max = 220.dp),
                    )
                }
            }
        }
    }

    // Confirm clears cancelling before calling vm.cancel, so the dialog closes at once and the
    // captured order is still passed. Dismiss only clears the state.
    cancelling?.let { order ->
        ConfirmDialog(
            title = stringResource(R.string.meetups_orders_cancelTitle),
            body = stringResource(R.string.meetups_orders_cancelBody),
            confirmLabel = stringResource(R.string.meetups_orders_cancelConfirm),
            cancelLabel = stringResource(R.string.meetups_orders_keep),
            busy = busy,
            onConfirm = { cancelling = null; vm.cancel(order, cancelled) },
            onDismiss = { cancelling = null },
        )
    }
}

/**
 * Lays out one order: title and optional start time beside the status badge, then price, refund
 * and order date, the order number, and an action row. onCancel runs only from the cancel action,
 * which appears only when order.canCancel is true.
 */
@Composable
private fun OrderCard(order: Order, nav: NavHostController, onCancel: () -> Unit) {
    val colors = RecoversTheme.colors
    SectionCard(contentPadding = 10.dp) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Weight 1f gives the text column all the width the badge does not need, so the badge
            // keeps its own size at the right edge.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
                Text(
                    text = order.product.title,
                    style = RecoversType.bodyBold,
                    color = colors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Products without a start time show only the title.
                order.product.startsAt?.let { startsAt ->
                    Text(
                        text = KoreanDate.dayTime(startsAt),
                        style = RecoversType.small,
                        color = colors.textSoft,
                    )
                }
            }
            OrderStatusBadge(order.status)
        }
        // 금액 / 환불 / 주문번호(표시 전용) / 주문일
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = priceText(order.amountKrw),
                style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
                color = colors.textPrimary,
            )
            // The refund line appears only for a positive refunded amount; zero hides it.
            if (order.refundedKrw > 0) {
                Text(
                    text = stringResource(R.string.meetups_orders_refundedAmount, formatKrw(order.refundedKrw)),
                    style = RecoversType.small,
                    color = colors.textMuted,
                )
            }
            // An empty weighted box takes the leftover width, pushing the order date to the right
            // end of the row.
            Box(Modifier.weight(1f))
            Text(
                text = KoreanDate.day(order.createdAt),
                style = RecoversType.small,
                color = colors.textMuted,
            )
        }
        // The "tnum" feature asks for tabular figures, so the digits of the order number take
        // equal widths.
        Text(
            text = stringResource(R.string.meetups_orders_orderNumber, order.orderNumber),
            style = RecoversType.small.copy(fontFeatureSettings = "tnum"),
            color = colors.textMuted,
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Copied to a local so the null check carries into the navigate lambda as a non-null
            // ticket.
            val ticket = order.ticket
            if (ticket != null) {
                PrimaryButton(
                    stringResource(R.string.meetups_orders_ticket),
                    { nav.navigate(MeetupsRoutes.ticket(ticket.id)) },
                    Modifier
                        .weight(1f)
                        .testTag("orderTicket"),
                )
            } else {
                // Orders with no ticket fall back to the meetup's detail page, found by the
                // product slug.
                OutlineAction(
                    text = stringResource(R.string.meetups_orders_toMeetup),
                    color = colors.textPrimary,
                    modifier = Modifier.weight(1f),
                    onClick = { nav.navigate(MeetupsRoutes.detail(order.product.slug)) },
                )
            }
            // Both actions take weight 1f, so when both show they split the row evenly. When only
            // the first shows, it fills the row alone.
            if (order.canCancel) {
                OutlineAction(
                    text = stringResource(R.string.meetups_orders_cancel),
                    color = colors.destructive,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("orderCancel"),
                    onClick = onCancel,
                )
            }
        }
    }
}

/**
 * Clip comes before clickable, so the press feedback stays inside the rounded corners. Padding
 * comes after clickable, so the padded area is clickable too. heightIn keeps the box at least
 * Dimens.touchTarget tall even for short text.
 */
@Composable
private fun OutlineAction(text: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    val colors = RecoversTheme.colors
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .heightIn(min = Dimens.touchTarget)
            .clip(RoundedCornerShape(Dimens.corner))
            .border(1.dp, colors.border, RoundedCornerShape(Dimens.corner))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
    ) {
        Text(text, style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold), color = color)
    }
}

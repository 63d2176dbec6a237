package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.MeetupDetail
import com.telsarel.recovers.core.model.Order
import com.telsarel.recovers.core.model.OrderStatus
import com.telsarel.recovers.core.model.SaleState
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.PrimaryButton

/**
 * 주문 상태에 따른 CTA — 이어받기 / 티켓 보기(티켓이 없으면 주문 목록) / 안내문(취소 요청) / 없음(나머지).
 * CancelRequested 는 안내문을 누르면 내 주문 목록으로 이동한다.
 */
@Composable
private fun OrderCta(order: Order, controller: NavHostController, onSelect: (String) -> Unit) {
    // Every OrderStatus is listed with no else branch, so adding a status fails to compile until
    // it is given a CTA here.
    when (order.status) {
        OrderStatus.Held, OrderStatus.PendingPayment ->
            PrimaryButton(
                label = stringResource(R.string.meetups_cta_resume),
                onClick = remember(onSelect, order) { { onSelect(order.product.slug) } },
                modifier = Modifier.testTag("meetupCta"),
            )

        OrderStatus.Paid -> {
            // Copied to a local so the null check below smart-casts ticket for use inside the
            // lambda.
            val ticket = order.ticket
            if (ticket != null) {
                PrimaryButton(
                    label = stringResource(R.string.meetups_cta_ticket),
                    onClick = remember(controller, ticket) { { controller.navigate(MeetupsRoutes.ticket(ticket.id)) } },
                    modifier = Modifier.testTag("meetupCta"),
                )
            } else {
                // A paid order without a ticket still gets a button, leading to the orders list
                // instead.
                PrimaryButton(
                    label = stringResource(R.string.meetups_cta_orders),
                    onClick = remember(controller) { { controller.navigate("my/meetups") } },
                    modifier = Modifier.testTag("meetupCta"),
                )
            }
        }

        OrderStatus.CancelRequested -> {
            // The notice is clickable but is not a button, so it keeps the closed look of the
            // other inactive states.
            val goOrders = remember(controller) { { controller.navigate("my/meetups") } }
            ClosedFace(stringResource(R.string.meetups_cta_cancelRequested), Modifier.clickable(onClick = goOrders))
        }

        // HoldExpired / PaymentFailed / Refunded / Cancelled — 아무것도 표시하지 않음
        OrderStatus.HoldExpired,
        OrderStatus.PaymentFailed,
        OrderStatus.Refunded,
        OrderStatus.Cancelled,
        -> Unit
    }
}

/**
 * 판매 상태에 따른 CTA. Open/ClosingSoon 만 버튼 — 그 외엔 비활성 라벨.
 * [canBuy] 가 false 면 버튼 라벨이 로그인 안내로 바뀐다.
 */
@Composable
private fun SaleCta(
    detail: MeetupDetail,
    canBuy: Boolean,
    onClick: () -> Unit,
) {
    // Exhaustive over SaleState, so a new state must be handled here before this compiles.
    when (detail.saleState) {
        SaleState.Open, SaleState.ClosingSoon ->
            PrimaryButton(
                label = stringResource(if (canBuy) R.string.meetups_cta_buy else R.string.meetups_cta_signIn),
                onClick = onClick,
                modifier = Modifier.testTag("meetupCta"),
            )

        SaleState.BeforeSale -> ClosedFace(
            stringResource(R.string.meetups_cta_before_sale, KoreanDate.dayTime(detail.saleStartsAt)),
        )

        SaleState.SoldOut -> ClosedFace(stringResource(R.string.meetups_cta_sold_out))

        SaleState.SaleEnded -> ClosedFace(stringResource(R.string.meetups_cta_sale_ended))

        SaleState.Ended -> ClosedFace(stringResource(R.string.meetups_cta_ended))

        SaleState.Cancelled -> ClosedFace(stringResource(R.string.meetups_cta_cancelled))
    }
}

/** 버튼이 아닌 비활성 CTA 면 — 최소 높이는 터치 타깃 크기. */
@Composable
private fun ClosedFace(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = RecoversTheme.colors
    // The caller's modifier comes first, so a clickable covers the whole face. Clip comes before
    // background so the fill is rounded, and padding comes after it so the muted area includes the
    // padding.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = Dimens.touchTarget)
            .clip(RoundedCornerShape(Dimens.corner))
            .background(colors.muted)
            .padding(horizontal = 12.dp)
            .testTag("meetupCtaClosed"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
            color = colors.textMuted,
            textAlign = TextAlign.Center, // 라벨이 두 줄로 접혀도 가운데 정렬 유지
        )
    }
}

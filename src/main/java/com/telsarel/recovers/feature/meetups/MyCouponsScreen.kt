/*
 * Shows the signed-in member's coupon box. MyCouponsScreen builds a MyCouponsViewModel from the
 * app container and collects its box state. Inside MemberOnly it starts a load keyed on the
 * member's id, and Loadable renders the list through CouponBox. CouponBox splits the coupons into
 * open and finished groups. Each CouponCard turns one coupon's fields into lines of text, and
 * CouponStateBadge maps each state to colours and a label.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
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
import com.telsarel.recovers.core.model.CouponBoxItem
import com.telsarel.recovers.core.model.CouponBoxState
import com.telsarel.recovers.core.model.CouponScope
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.core.util.formatKrw
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.MemberOnly

/**
 * 쿠폰함 — 회원 전용. 쓸 수 있는 쿠폰(사용 가능·사용 전)과 끝난 쿠폰(사용 완료·만료·중지)을
 * 나눠, 할인, 적용 범위, 최소 결제 금액, 유효 기간, 받은 경로를 카드로 보여 준다.
 *
 * @param nav 뒤로 가기에 쓰는 내비게이션 컨트롤러.
 */
@Composable
fun MyCouponsScreen(nav: NavHostController) {
    val container = LocalAppContainer.current
    // The factory runs only when no MyCouponsViewModel exists yet in this owner, so the container
    // is captured at first creation.
    val vm: MyCouponsViewModel = viewModel(
        factory = viewModelFactory { initializer { MyCouponsViewModel(container) } },
    )
    val state by vm.box.collectAsStateWithLifecycle()
    // Back pops this screen off the navigation stack.
    ScrollingSubScreen(stringResource(R.string.coupons_box_title), { nav.popBackStack() }) {
        ScreenLead(stringResource(R.string.coupons_box_description))
        MemberOnly { me ->
            // The view model fetches nothing on creation: the box loads once a member is signed
            // in, and again when another member signs in.
            LaunchedEffect(me.id) { vm.load() }
            // Retry calls the same load as the launched effect, for the member now signed in.
            Loadable(state = state, onRetry = vm::load) { items ->
                CouponBox(items)
            }
        }
    }
}

/** The usable coupons first, then the finished ones under their own heading, dimmed. */
@Composable
private fun CouponBox(items: List<CouponBoxItem>) {
    // Returning here means an empty box shows neither group heading.
    if (items.isEmpty()) {
        EmptyState(stringResource(R.string.coupons_box_empty))
        return
    }
    // partition keeps the server order within each group. Usable and NotStarted count as open;
    // Used, Expired and Disabled are finished.
    val (open, finished) = items.partition {
        it.state == CouponBoxState.Usable || it.state == CouponBoxState.NotStarted
    }
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // A group is drawn only when it has coupons, so a box with only finished coupons starts
        // with the finished heading.
        if (open.isNotEmpty()) {
            CouponGroup(stringResource(R.string.coupons_box_usable), open, Modifier)
        }
        if (finished.isNotEmpty()) {
            // alpha on the group column dims the heading and every card in it together.
            CouponGroup(stringResource(R.string.coupons_box_finished), finished, Modifier.alpha(0.6f))
        }
    }
}

/**
 * Draws the heading above the cards, 10dp apart; the given modifier applies to the whole column.
 */
@Composable
private fun CouponGroup(title: String, items: List<CouponBoxItem>, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            title,
            style = RecoversType.heading.copy(fontWeight = FontWeight.Bold),
            color = RecoversTheme.colors.textPrimary,
        )
        items.forEach { CouponCard(it) }
    }
}

/** One coupon: name and state, the discount, its conditions, validity and where it came from. */
@Composable
private fun CouponCard(item: CouponBoxItem) {
    val c = RecoversTheme.colors
    val coupon = item.coupon
    SectionCard(modifier = Modifier.testTag("couponBoxItem"), spacing = 6.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                coupon.name,
                style = RecoversType.bodyBold,
                color = c.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            CouponStateBadge(item.state)
        }
        Text(
            discountText(coupon),
            style = RecoversType.heading.copy(fontWeight = FontWeight.Bold),
            color = c.brandStrong,
        )
        // An empty description adds no line, so the card keeps no blank gap.
        if (coupon.description.isNotEmpty()) {
            Text(coupon.description, style = RecoversType.caption, color = c.textSoft)
        }
        // Scope, then the minimum order when there is one: "모든 모임 · 30,000원 이상 결제 시".
        val conditions = buildList {
            add(scopeLabel(coupon.scope))
            // A minimum of zero or less adds nothing, leaving only the scope label.
            if (coupon.minOrderKrw > 0) add(stringResource(R.string.coupons_box_minOrder, formatKrw(coupon.minOrderKrw)))
        }
        Text(conditions.joinToString(" · "), style = RecoversType.small, color = c.textSoft)
        // Both dates go through KoreanDate.day and are joined with a single space into one line.
        Text(
            stringResource(R.string.coupons_box_from, KoreanDate.day(coupon.validFrom)) + " " +
                stringResource(R.string.coupons_box_until, KoreanDate.day(coupon.validUntil)),
            style = RecoversType.small,
            color = c.textMuted,
        )
        // The source line names only the known sources; the uses left count only while usable.
        val via = when (item.via) {
            "claim" -> stringResource(R.string.coupons_box_via_claim)
            "operator" -> stringResource(R.string.coupons_box_via_operator)
            else -> null
        }
        val usesLeft = if (item.state == CouponBoxState.Usable) {
            stringResource(R.string.coupons_box_usesLeft, item.usesLeft)
        } else {
            null
        }
        // listOfNotNull drops missing parts. For example, a Used coupon received by claim shows
        // only the source text, and an unknown source on a used coupon shows no footer at all.
        val footer = listOfNotNull(via, usesLeft)
        if (footer.isNotEmpty()) {
            Text(footer.joinToString(" · "), style = RecoversType.small, color = c.textMuted)
        }
    }
}

@Composable
private fun CouponStateBadge(state: CouponBoxState) {
    val c = RecoversTheme.colors
    // No else branch, so a new CouponBoxState fails to compile until it gets colours and a label.
    val (bg, fg) = when (state) {
        CouponBoxState.Usable -> c.brandSoft to c.brandStrong
        // NotStarted belongs to the open group but takes the same neutral colours as Used.
        CouponBoxState.NotStarted, CouponBoxState.Used -> c.muted to c.textSoft
        // The background is the destructive colour at 10% alpha, with full-strength destructive
        // text.
        CouponBoxState.Expired, CouponBoxState.Disabled -> c.destructive.copy(alpha = 0.1f) to c.destructive
    }
    // This when is also exhaustive, so every state needs its own label.
    val label = stringResource(
        when (state) {
            CouponBoxState.Usable -> R.string.coupons_box_states_usable
            CouponBoxState.Used -> R.string.coupons_box_states_used
            CouponBoxState.NotStarted -> R.string.coupons_box_states_not_started
            CouponBoxState.Expired -> R.string.coupons_box_states_expired
            CouponBoxState.Disabled -> R.string.coupons_box_states_disabled
        },
    )
    Pill(text = label, containerColor = bg, contentColor = fg)
}

/**
 * This is composable because it calls stringResource; the when has no else branch, so a new
 * CouponScope needs a label here.
 */
@Composable
private fun scopeLabel(scope: CouponScope): String = stringResource(
    when (scope) {
        CouponScope.All -> R.string.coupons_box_scope_all
        CouponScope.Kind -> R.string.coupons_box_scope_kind
        CouponScope.Products -> R.string.coupons_box_scope_products
    },
)

/*
 * Builds the meetup detail screen: a top bar, a scrolling body with the meetup's gallery, heading,
 * info card, coupons, presenters, about, refund and inquiry sections, and a bottom call-to-action
 * bar. MeetupDetailScreen gets a MeetupDetailViewModel keyed by slug and collects its meetup,
 * order, checkout-result and bookmark flows plus the session state. The checkout screen reports
 * back through the saved state handle under CHECKOUT_RESULT; that code is consumed once and
 * becomes either a VM checkout result, shown as a toast, or an error toast. CtaBar chooses between
 * an order-based CTA and a sale-state CTA from the user's order for this meetup.
 */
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.OrderStatus
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.ExpertsRoutes
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.ui.graphics.vector.ImageVector
import com.telsarel.recovers.designsystem.components.SectionCard
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.ui.text.style.TextOverflow
import com.telsarel.recovers.core.model.Presenter
import com.telsarel.recovers.feature.experts.ExpertAvatar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import com.telsarel.recovers.core.model.Order
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.PrimaryButton
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.style.TextAlign
import com.telsarel.recovers.core.model.SaleState
import com.telsarel.recovers.core.util.KoreanDate

/**
 * Heading block: kind and sale-state badges, title, presenter names, price, summary and, for
 * published meetups, a live countdown pill. It owns its own clock so the countdown advances
 * without any new data from the view model.
 */
@Composable
private fun Heading(detail: MeetupDetail) {
    val colors = RecoversTheme.colors
    // 카운트다운 갱신을 위한 현재 시각 — 60초마다 갱신한다.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, so the loop starts once when Heading enters composition and is cancelled when
    // it leaves; the countdown is at most a minute stale because the labels are at minute
    // granularity at best.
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
        if (detail.presenters.isNotEmpty()) {
            // For two presenters this yields e.g. "A, B"; the line is skipped entirely when the
            // list is empty.
            val presenterNames = detail.presenters.joinToString(", ") { it.displayName }
            Text(
                text = presenterNames,
                color = colors.textSoft,
                style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        MeetupPrice(detail.listPriceKrw, detail.priceKrw)
        // An empty summary renders nothing rather than an empty text that would still take a
        // spacing slot.
        if (detail.summary.isNotEmpty()) {
            Text(
                text = detail.summary,
                color = colors.textSoft,
                style = RecoversType.body.copy(fontSize = 15.sp),
            )
        }
        // 개최까지 남은 시간 — Published 모임에만 보여 준다.
        val countdown = countdownText(detail, now)
        // Both conditions are required: countdownText returns null once a meetup has ended, and
        // non-published meetups never show the pill even while a countdown exists.
        if (detail.status == MeetupStatus.Published && countdown != null) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(colors.brandSoft)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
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

/** 체크아웃 결과 toast 본문 — 주문 상태별 사용자-facing 안내. */
@Composable
fun checkoutResultText(status: OrderStatus): String = stringResource(
    when (status) {
        // Because the when is used as an expression, it has to cover every OrderStatus; adding a
        // status therefore forces a matching result string here.
        OrderStatus.Held -> R.string.meetups_checkout_result_held
        OrderStatus.PendingPayment -> R.string.meetups_checkout_result_pending_payment
        OrderStatus.Paid -> R.string.meetups_checkout_result_paid
        OrderStatus.HoldExpired -> R.string.meetups_checkout_result_hold_expired
        OrderStatus.PaymentFailed -> R.string.meetups_checkout_result_payment_failed
        OrderStatus.CancelRequested -> R.string.meetups_checkout_result_cancel_requested
        OrderStatus.Refunded -> R.string.meetups_checkout_result_refunded
        OrderStatus.Cancelled -> R.string.meetups_checkout_result_cancelled
    },
)

/**
 * 모임 상세 — 상단 바(책갈피), 모임 정보 섹션, 문의 panel, 하단 CTA 바를 표시합니다.
 *
 * @param nav 뒤로 가기, 전문가 프로필, 체크아웃 이동에 쓰는 내비게이션 컨트롤러.
 * @param slug 표시할 모임의 slug.
 */
@Composable
fun MeetupDetailScreen(nav: NavHostController, slug: String) {
    // The container supplies the session, error-text lookup and view-model dependencies; the
    // context is handed to the top-bar actions.
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // Keying by slug gives each meetup its own view model, so opening a different meetup from this
    // store never reuses another meetup's state.
    val vm: MeetupDetailViewModel = viewModel(
        key = "meetup-$slug",
        factory = viewModelFactory { initializer { MeetupDetailViewModel(container, slug) } },
    )
    val state by vm.meetup.collectAsStateWithLifecycle()
    val myOrder by vm.myOrder.collectAsStateWithLifecycle()
    val checkoutResult by vm.checkoutResult.collectAsStateWithLifecycle()
    val session by container.session.state.collectAsStateWithLifecycle()
    // These two are kept as State holders rather than delegated values, so their current values
    // are read inside MeetupDetailActions instead of here.
    val bookmarked = vm.bookmarked.collectAsStateWithLifecycle()
    val bookmarking = vm.bookmarking.collectAsStateWithLifecycle()
    val palette = RecoversTheme.colors

    // 책갈피 결과 toast 문구.
    val toast = rememberToast()
    val bookmarkAddedMsg = stringResource(R.string.meetups_detail_bookmarkAdded)
    val bookmarkRemovedMsg = stringResource(R.string.meetups_detail_bookmarkRemoved)
    val bookmarkFailedMsg = stringResource(R.string.meetups_detail_bookmarkFailed)
    // 책갈피 상태 로드 실패 시 toast 로 알립니다.
    val bookmarkLoadFailedMsg = stringResource(R.string.meetups_detail_bookmarkLoadFailed)
    // Collects for the whole time the screen is composed; each emission shows the load-failure
    // message captured at first composition.
    LaunchedEffect(Unit) {
        vm.bookmarkLoadFailed.collect { toast(bookmarkLoadFailedMsg) }
    }

    // 체크아웃 결과 상태가 바뀌면 한 번 toast 로 보여 주고 VM 에 표시 완료를 알립니다.
    val checkoutDone = checkoutResult
    // The text is resolved during composition because stringResource can only be called from a
    // composable, not from inside the effect below.
    val checkoutDoneText = checkoutDone?.let { checkoutResultText(it) }
    // Keyed on the status, so the toast fires once per new result; checkoutResultShown tells the
    // VM the result was displayed, which keeps the same result from being toasted again when the
    // screen is recreated.
    LaunchedEffect(checkoutDone) {
        checkoutDoneText?.let {
            toast(it)
            vm.checkoutResultShown()
        }
    }

    // 체크아웃 화면이 저장된 상태 핸들의 `CHECKOUT_RESULT` 키로 남긴 주문 상태 코드 —
    // 키를 비운 뒤 `OrderStatus` 로 매핑되는 코드만 VM 에 전달합니다.
    val backStackEntry = nav.currentBackStackEntry
    // Without a current back-stack entry there is no flow, rawCode stays null and the effect below
    // returns immediately.
    val checkoutFlow = backStackEntry?.savedStateHandle?.getStateFlow<String?>(CHECKOUT_RESULT, null)
    val rawCode = checkoutFlow?.collectAsStateWithLifecycle()?.value
    // Clearing the key before mapping consumes the code once, so recomposition or returning to
    // this entry never replays it; a refusal word (`sold_out`, `sale_closed`, …) shows its
    // message, other unknown codes are dropped but still cleared.
    LaunchedEffect(rawCode) {
        rawCode ?: return@LaunchedEffect
        backStackEntry?.savedStateHandle?.set<String?>(CHECKOUT_RESULT, null)
        // The raw code is matched against each OrderStatus.code; only when nothing matches is the
        // error lookup tried, built by prefixing the code, e.g. "sold_out" becomes
        // "meetups_errors_sold_out", and a null lookup shows no toast.
        OrderStatus.entries.firstOrNull { it.code == rawCode }?.let(vm::checkoutDone)
            ?: container.errorText.byName("meetups_errors_$rawCode")?.let(toast)
    }
    val meetupState = state
    // detail is null while loading or on error, which leaves the top-bar title empty and hides the
    // CTA bar.
    val detail = (meetupState as? UiState.Data)?.value
    Column(modifier = Modifier.fillMaxSize().background(palette.background)) {
        TopBar(
            title = detail?.title,
            onBack = { nav.popBackStack() },
            actions = {
                // 책갈피 토글과 공유 — 모임이 로드된 뒤에만 보이고, 책갈피 결과는 toast 로 알립니다.
                MeetupDetailActions(
                    detail,
                    vm,
                    toast,
                    bookmarkFailedMsg,
                    bookmarkAddedMsg,
                    bookmarkRemovedMsg,
                    container,
                    context,
                    bookmarking,
                    palette,
                    bookmarked,
                )
            },
        )
        // Weight 1 lets the scrolling body take only the height left over, so the CTA bar below
        // stays pinned to the bottom instead of scrolling away.
        Column(
            modifier = Modifier.weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // Loadable takes the same state plus vm::load as its retry action; the block below
            // only renders for a loaded meetup.
            Loadable(state = state, onRetry = vm::load) { meetup ->
                Column(
                    modifier = Modifier
                        .padding(Dimens.screenPadding)
                        .testTag("meetupDetail"),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    MeetupGallery(meetup.images)
                    Heading(meetup)
                    Info(meetup)
                    ClaimableCoupons(meetup.id)
                    // 발표자를 누르면 전문가 프로필로 이동합니다.
                    if (meetup.presenters.isNotEmpty()) {
                        // The value passed in is the presenter's userId, which becomes the expert
                        // profile route.
                        Presenters(meetup.presenters) {
                            nav.navigate(ExpertsRoutes.profile(it))
                        }
                    }
                    Section(stringResource(R.string.meetups_detail_about)) { MeetupBody(meetup, container) }
                    Section(stringResource(R.string.meetups_detail_refund)) { MeetupRefundPolicy(meetup, container) }
                    // 문의 — 제목과 문의 수, 그 아래 문의 panel.
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Merging descendants makes the heading and the count a single
                        // accessibility node, read together.
                        Row(
                            modifier = Modifier.semantics(mergeDescendants = true) { },
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                text = stringResource(R.string.meetups_detail_inquiry),
                                style = RecoversType.heading.copy(
                                    fontWeight = FontWeight.Bold,
                                ),
                                color = palette.textPrimary,
                            )
                            Text(
                                text = meetup.inquiryCount.toString(),
                                style = RecoversType.body.copy(
                                    fontWeight = FontWeight.SemiBold,
                                ),
                                color = palette.brand,
                                modifier = Modifier.testTag("meetupInquiryCount"),
                            )
                        }
                        MeetupInquiriesPanel(
                            nav,
                            meetup.id,
                            meetup.inquiryContact,
                            meetupDetailRefresh(vm),
                        )
                    }
                }
            }
        }
        // 모임이 로드되면 하단 CTA 바 — 체크아웃 시작 시 VM 에 알리고 체크아웃 화면으로 이동합니다.
        detail?.let { loaded ->
            val myOrderState = myOrder
            // Any session other than SignedIn counts as signed out, which switches the sale button
            // label to the sign-in prompt.
            val signedIn = session is Session.SignedIn
            CtaBar(
                loaded,
                myOrderState,
                signedIn,
                vm::loadMyOrder,
                nav,
            ) { meetupSlug ->
                vm.checkoutStarted()
                nav.navigate(MeetupsRoutes.checkout(meetupSlug))
            }
        }
    }
}

/**
 * Shared key between this screen, which reads and clears it, and the checkout flow, which writes
 * it; both sides must use the same value or the result handoff is lost.
 */
const val CHECKOUT_RESULT = "checkoutResult"

// The countdown label, the info card with its rows, and the duration formatter.

@Composable
private fun countdownText(d: MeetupDetail, now: java.time.Instant): String? {
    // Maps the KoreanDate countdown of startsAt against now to a label: days, hours with minutes,
    // or minutes before the start; Past means the start has passed.
    return when (val c = com.telsarel.recovers.core.util.KoreanDate.countdown(d.startsAt, now)) {
        is com.telsarel.recovers.core.util.KoreanDate.Countdown.Days ->
            stringResource(R.string.meetups_countdown_days, c.n)
        // After the start, the meetup counts as live until endsAt; once now reaches endsAt the
        // result is null and the pill disappears.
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

/**
 * Info card listing when, where (with a map link), duration, capacity, seats left, sale end and
 * cancel deadline, each as an icon-and-label InfoRow.
 */
@Composable
private fun Info(d: MeetupDetail) {
    val c = RecoversTheme.colors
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
                com.telsarel.recovers.core.util.KoreanDate.dayTime(d.startsAt),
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
                    d.venueName,
                    style = body.copy(fontWeight = FontWeight.SemiBold),
                    color = c.textPrimary,
                )
                val address = d.venueAddress
                // With no address there is no address line and no map link, only the venue name.
                if (address.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            address,
                            style = RecoversType.small,
                            color = c.textSoft,
                        )
                        Text(
                            stringResource(R.string.meetups_detail_map),
                            style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                            color = c.brand,
                            modifier = Modifier.clickable {
                                // Encoding keeps spaces and punctuation in the address from
                                // breaking the query; the geo URI with 0,0 and q= asks a map app
                                // to search for that address.
                                val loc = android.net.Uri.encode(address)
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
                durationText(d.durationMinutes),
                style = body,
                color = c.textPrimary,
            )
        }
        InfoRow(
            icon = Icons.Filled.Person,
            label = stringResource(R.string.meetups_detail_capacity),
        ) {
            Text(
                stringResource(R.string.meetups_people, d.capacity),
                style = body,
                color = c.textPrimary,
            )
        }
        InfoRow(
            icon = Icons.Filled.Info,
            label = stringResource(R.string.meetups_detail_seatsLeftLabel),
        ) {
            Text(
                stringResource(R.string.meetups_seatsLeft, d.seatsLeft),
                style = body,
                color = c.textPrimary,
            )
        }
        InfoRow(
            icon = Icons.Filled.DateRange,
            label = stringResource(R.string.meetups_detail_saleEnds),
        ) {
            Text(
                com.telsarel.recovers.core.util.KoreanDate.dayTime(d.saleEndsAt),
                style = body,
                color = c.textPrimary,
            )
        }
        // The cancel-deadline row adds a hint line under the date inside the same row content.
        InfoRow(
            icon = Icons.Filled.Info,
            label = stringResource(R.string.meetups_detail_cancelDeadline),
        ) {
            Text(
                com.telsarel.recovers.core.util.KoreanDate.dayTime(d.cancelDeadlineAt),
                style = body,
                color = c.textPrimary,
            )
            Text(
                stringResource(R.string.meetups_detail_cancelDeadlineHint),
                style = RecoversType.small,
                color = c.textSoft,
            )
        }
    }
}

/**
 * Splits minutes into hours and remainder and picks a format: 45 gives h=0, the minutes-only
 * string with 45; 120 gives m=0, the hours-only string with 2; 90 gives 1 hour 30 minutes.
 */
@Composable
private fun durationText(minutes: Int): String {
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h == 0 -> stringResource(R.string.meetups_duration_minutes, m)
        m == 0 -> stringResource(R.string.meetups_duration_hours, h)
        else -> stringResource(R.string.meetups_duration_hoursMinutes, h, m)
    }
}

/**
 * Row with a leading icon and a label above caller-supplied content; top alignment keeps the icon
 * beside the label when the content spans several lines.
 */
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
            content()
        }
    }
}

/**
 * One clickable card per presenter, in list order; a tap reports the presenter's userId to the
 * caller.
 */
@Composable
private fun Presenters(presenters: List<Presenter>, onPresenterClick: (String) -> Unit) {
    val c = RecoversTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.meetups_detail_presenters), style = RecoversType.heading.copy(fontWeight = FontWeight.Bold), color = c.textPrimary)
        presenters.forEach { presenter ->
            SectionCard(modifier = Modifier.clickable { onPresenterClick(presenter.userId) }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    ExpertAvatar(name = presenter.displayName, photoUrl = presenter.photoUrl, size = 52.dp)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(presenter.displayName, style = RecoversType.bodyBold, color = c.textPrimary)
                        // The headline is capped at two lines with an ellipsis, so a long headline
                        // never grows the card.
                        Text(presenter.headline, style = RecoversType.caption, color = c.textSoft, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = c.textMuted)
                }
            }
        }
    }
}

/**
 * Bold heading followed by the given content, 10dp apart; used for the about and refund sections.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, style = RecoversType.heading.copy(fontWeight = FontWeight.Bold), color = RecoversTheme.colors.textPrimary)
        content()
    }
}

// Call-to-action bar at the bottom of the meetup detail screen.
@Composable
private fun CtaBar(
    detail: MeetupDetail,
    orderState: UiState<Order?>,
    signedIn: Boolean,
    onRetryOrder: () -> Unit,
    navController: NavHostController,
    onNavigate: (String) -> Unit,
) {
    // Container is read here for the session used by the sign-in gate on the buy button.
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.background),
    ) {
        HorizontalDivider(color = colors.border)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.screenPadding, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 110dp price column; the CTA box takes all the remaining width.
            Column(
                Modifier.width(110.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                MeetupPrice(detail.listPriceKrw, detail.priceKrw, false)
                // Seats left show only while the sale state is buyable.
                if (detail.saleState.isBuyable) {
                    Text(
                        stringResource(R.string.meetups_seatsLeft, detail.seatsLeft),
                        color = colors.textMuted,
                        style = RecoversType.small,
                    )
                }
            }
            Box(Modifier.weight(1f)) {
                // Loading shows a buy button in its loading state with a no-op click; an error
                // offers a retry through onRetryOrder; loaded data goes to OrderCta when an order
                // exists, otherwise to SaleCta.
                when (orderState) {
                    // While the order is loading, show the buy button in its loading state.
                    UiState.Loading -> PrimaryButton(
                        text = stringResource(R.string.meetups_cta_buy),
                        onClick = {},
                        loading = true,
                    )
                    is UiState.Error -> ErrorRetry(
                        message = orderState.message,
                        onRetry = onRetryOrder,
                        modifier = Modifier.padding(0.dp),
                    )
                    is UiState.Data -> {
                        val order = orderState.value
                        if (order != null) {
                            OrderCta(order, navController, onNavigate)
                        } else {
                            // Remembered per container, navigation callback and detail, so the
                            // lambda is only rebuilt when one of them changes; navigation to
                            // checkout happens only when requireSignIn returns true.
                            val onClick = remember(container, onNavigate, detail) {
                                {
                                    if (container.session.requireSignIn()) {
                                        onNavigate(detail.slug)
                                    }
                                }
                            }
                            // The signedIn flag is passed as canBuy, so it only decides the button
                            // label; the click still goes through the sign-in gate above.
                            SaleCta(detail, signedIn, onClick)
                        }
                    }
                }
            }
        }
    }
}

/**
 * 주문 상태에 따른 CTA — 이어받기 / 티켓 보기(티켓이 없으면 주문 목록) / 안내문(취소 요청) / 없음(나머지).
 * CancelRequested 는 안내문을 누르면 내 주문 목록으로 이동한다.
 */
@Composable
private fun OrderCta(order: Order, controller: NavHostController, onSelect: (String) -> Unit) {
    // An existing order replaces the sale CTA entirely, so for the statuses that show nothing here
    // the bar has no button at all.
    when (order.status) {
        OrderStatus.Held, OrderStatus.PendingPayment ->
            PrimaryButton(
                text = stringResource(R.string.meetups_cta_resume),
                onClick = remember(onSelect, order) { { onSelect(order.product.slug) } },
                modifier = Modifier.testTag("meetupCta"),
            )

        OrderStatus.Paid -> {
            val ticket = order.ticket
            if (ticket != null) {
                PrimaryButton(
                    text = stringResource(R.string.meetups_cta_ticket),
                    onClick = remember(controller, ticket) { { controller.navigate(MeetupsRoutes.ticket(ticket.id)) } },
                    modifier = Modifier.testTag("meetupCta"),
                )
            } else {
                PrimaryButton(
                    text = stringResource(R.string.meetups_cta_orders),
                    onClick = remember(controller) { { controller.navigate("my/meetups") } },
                    modifier = Modifier.testTag("meetupCta"),
                )
            }
        }

        OrderStatus.CancelRequested -> {
            // The cancel-requested notice is not a button but a clickable closed face that also
            // opens the orders list.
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
    // Open and ClosingSoon produce a button; the other listed states show a disabled label, with
    // BeforeSale naming the sale start time.
    when (detail.saleState) {
        SaleState.Open, SaleState.ClosingSoon ->
            PrimaryButton(
                text = stringResource(if (canBuy) R.string.meetups_cta_buy else R.string.meetups_cta_signIn),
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
    // Minimum height matches the touch target so the disabled face sits at the same height as the
    // buttons; its test tag differs from the buttons' "meetupCta", so tests can tell the two
    // apart.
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

package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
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
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.ExpertsRoutes

/** 체크아웃 결과 toast 본문 — 주문 상태별 사용자-facing 안내. */
@Composable
fun checkoutResultText(status: OrderStatus): String = stringResource(
    when (status) {
        // The when is exhaustive, so adding an OrderStatus value requires a matching result string
        // here.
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
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // The key includes the slug, so each meetup gets its own view model instance instead of
    // reusing one created for another slug.
    val vm: MeetupDetailViewModel = viewModel(
        key = "meetup-$slug",
        factory = viewModelFactory { initializer { MeetupDetailViewModel(container, slug) } },
    )
    val state by vm.meetup.collectAsStateWithLifecycle()
    val myOrder by vm.myOrder.collectAsStateWithLifecycle()
    val checkoutResult by vm.checkoutResult.collectAsStateWithLifecycle()
    val session by container.session.state.collectAsStateWithLifecycle()
    val bookmarked by vm.bookmarked.collectAsStateWithLifecycle()
    val bookmarking by vm.bookmarking.collectAsStateWithLifecycle()
    val palette = RecoversTheme.colors

    // 책갈피 결과 toast 문구.
    val toast = rememberToast()
    // Messages are resolved up front because the click and bookmark callbacks run outside
    // composition and cannot call stringResource.
    val bookmarkAddedMsg = stringResource(R.string.meetups_detail_bookmarkAdded)
    val bookmarkRemovedMsg = stringResource(R.string.meetups_detail_bookmarkRemoved)
    val bookmarkFailedMsg = stringResource(R.string.meetups_detail_bookmarkFailed)
    // 책갈피 상태 로드 실패 시 toast 로 알립니다.
    val bookmarkLoadFailedMsg = stringResource(R.string.meetups_detail_bookmarkLoadFailed)
    // Keyed on Unit so the collector lives for the whole screen and is not restarted on
    // recomposition.
    LaunchedEffect(Unit) {
        vm.bookmarkLoadFailed.collect { toast(bookmarkLoadFailedMsg) }
    }

    // 체크아웃 결과 상태가 바뀌면 한 번 toast 로 보여 주고 VM 에 표시 완료를 알립니다.
    val checkoutDone = checkoutResult
    // Resolved here because stringResource is composable and cannot be called inside the effect
    // below.
    val checkoutDoneText = checkoutDone?.let { checkoutResultText(it) }
    // Keyed on the result, so the toast fires once per new status; checkoutResultShown is called
    // only after a toast, and a null result does nothing.
    LaunchedEffect(checkoutDone) {
        checkoutDoneText?.let {
            toast(it)
            vm.checkoutResultShown()
        }
    }

    // 체크아웃 화면이 저장된 상태 핸들의 `CHECKOUT_RESULT` 키로 남긴 주문 상태 코드 —
    // 키를 비운 뒤 `OrderStatus` 로 매핑되는 코드만 VM 에 전달합니다.
    val backStackEntry = nav.currentBackStackEntry
    // Reads from the current entry's saved state handle, where the checkout screen leaves its
    // result under the shared key; null when there is no back stack entry.
    val checkoutFlow = backStackEntry?.savedStateHandle?.getStateFlow<String?>(CHECKOUT_RESULT, null)
    val rawCode = checkoutFlow?.collectAsStateWithLifecycle()?.value
    // Clearing the key before mapping consumes the code once, so recomposition or returning to
    // this entry never replays it; unknown codes are dropped but still cleared.
    LaunchedEffect(rawCode) {
        rawCode ?: return@LaunchedEffect
        backStackEntry?.savedStateHandle?.set<String?>(CHECKOUT_RESULT, null)
        OrderStatus.entries.firstOrNull { it.code == rawCode }?.let(vm::checkoutDone)
    }
    val meetupState = state
    val detail = (meetupState as? UiState.Data)?.value
    Column(modifier = Modifier.fillMaxSize().background(palette.background)) {
        TopBar(
            title = detail?.title,
            onBack = { nav.popBackStack() },
            actions = {
                // 책갈피 토글 — 요청 중에는 무시하고, 결과는 toast 로 알립니다.
                IconButton(
                    onClick = icBtn@{
                        // Until the meetup has loaded there is nothing to bookmark, so the tap is
                        // ignored.
                        detail ?: return@icBtn
                        // Taps while a bookmark request is in flight are dropped, so only one
                        // toggle runs at a time.
                        if (bookmarking) return@icBtn
                        vm.toggleBookmark { wasBookmarked, ok ->
                            toast(
                                when {
                                    !ok -> bookmarkFailedMsg
                                    // wasBookmarked is the state before the toggle, so true means
                                    // the bookmark was removed; a failure takes priority over
                                    // both.
                                    wasBookmarked -> bookmarkRemovedMsg
                                    else -> bookmarkAddedMsg
                                },
                            )
                        }
                    },
                ) {
                    Icon(
                        imageVector = if (bookmarked) {
                            Icons.Filled.Bookmark
                        } else {
                            Icons.Filled.BookmarkBorder
                        },
                        contentDescription = stringResource(
                            R.string.meetups_detail_bookmarkCd,
                        ),
                        tint = if (bookmarked) {
                            palette.brand
                        } else {
                            LocalContentColor.current
                        },
                    )
                }
            },
        )
        // weight(1f) makes the scrolling content take the space left between the top bar and the
        // CTA bar, keeping the CTA bar pinned at the bottom.
        Column(
            modifier = Modifier.weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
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
                        Presenters(meetup.presenters) {
                            nav.navigate(ExpertsRoutes.profile(it))
                        }
                    }
                    Section(stringResource(R.string.meetups_detail_about)) { AboutContent(meetup, container) }
                    Section(stringResource(R.string.meetups_detail_refund)) { RefundContent(meetup, container) }
                    // 문의 — 제목과 문의 수, 그 아래 문의 panel.
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Merging descendants lets accessibility services read the heading and the
                        // count as one item.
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
                            vm::onInquiryPosted,
                        )
                    }
                }
            }
        }
        // 모임이 로드되면 하단 CTA 바 — 체크아웃 시작 시 VM 에 알리고 체크아웃 화면으로 이동합니다.
        detail?.let { loaded ->
            val myOrderState = myOrder
            // Only a signed-in session counts; any other session state is treated as signed out by
            // the CTA bar.
            val signedIn = session is Session.SignedIn
            CtaBar(
                loaded,
                myOrderState,
                signedIn,
                vm::loadMyOrder,
                nav,
            ) { paramSlug ->
                vm.checkoutStarted()
                nav.navigate(MeetupsRoutes.checkout(paramSlug))
            }
        }
    }
}

/**
 * Shared with the checkout screen, which must write its result under this exact key.
 */
const val CHECKOUT_RESULT = "checkoutResult"

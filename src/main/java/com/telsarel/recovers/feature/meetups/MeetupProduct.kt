/*
 * Builds the parts of a meetup product page: an image gallery, a price block and a list of coupons
 * that can be claimed. MeetupGallery keeps only images that have a URL, then shows nothing, one
 * thumbnail, or a swipeable pager with a page counter and tappable dots. MeetupPrice and the
 * coupon rows both pass amounts to priceText, and each coupon row adds the wording from
 * discountText. ClaimableCoupons gets a ViewModel keyed by meetup id and reads its coupons and
 * claiming flows. It shows nothing while loading, a retry row on error, and cards only when the
 * list has items. A claim result comes back through a callback that shows a toast.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.ClaimableCoupon
import com.telsarel.recovers.core.model.CouponBrief
import com.telsarel.recovers.core.model.DiscountType
import com.telsarel.recovers.core.model.MeetupImage
import com.telsarel.recovers.core.model.discountPercent
import com.telsarel.recovers.core.util.formatKrw
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Thumbnail
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import kotlinx.coroutines.launch

/** 상품 이미지 갤러리(멀티 사진). 1장은 단일 썸네일, 2장 이상은 스와이프 가능한 슬라이드. */
@Composable
fun MeetupGallery(images: List<MeetupImage>) {
    val colors = RecoversTheme.colors
    // Images with a null url are dropped here, so every count and index below refers to urls, not
    // images. For example, three images with one null url give a two-page pager.
    val urls = images.mapNotNull { it.url }
    val shape = RoundedCornerShape(Dimens.corner)
    when {
        // With no usable URL nothing is drawn at all, so the gallery takes no space in the layout.
        urls.isEmpty() -> Unit
        urls.size == 1 ->
            Thumbnail(
                media = urls[0],
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(shape),
                vector = Icons.Filled.DateRange,
            )
        else -> {
            // The pager reads pageCount through a lambda, so it picks up urls.size again when the
            // composable recomposes.
            val pagerState = rememberPagerState(pageCount = { urls.size })
            // Dot taps launch their scroll animation in this scope, which belongs to the
            // composition and is cancelled when the gallery leaves it.
            val scope = rememberCoroutineScope()
            // currentPage starts at zero, so one is added to get a position people can read. On
            // the second of three pages the arguments are 2 and 3.
            val galleryDescription =
                stringResource(
                    R.string.meetups_gallery_slide,
                    pagerState.currentPage + 1,
                    urls.size,
                )
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(shape)) {
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize().testTag("meetupGallery"),
                    ) { page ->
                        Thumbnail(
                            media = urls[page],
                            modifier = Modifier.fillMaxSize(),
                            vector = Icons.Filled.DateRange,
                        )
                    }
                    // The counter sits in the bottom-end corner of the same clipped Box as the
                    // pager. The padding before clip sets the inset from the edge. The padding
                    // after background sets the space inside the dark pill.
                    Text(
                        text = "${pagerState.currentPage + 1} / ${urls.size}",
                        color = Color.White,
                        style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                        modifier =
                            Modifier
                                .align(Alignment.BottomEnd)
                                .padding(10.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color.Black.copy(alpha = 0.6f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
                // The row of dots carries one description of the current slide for accessibility
                // services. With mergeDescendants set to false, the dots stay as separate nodes.
                Row(
                    modifier =
                        Modifier.semantics(mergeDescendants = false) {
                            contentDescription = galleryDescription
                        },
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (index in urls.indices) {
                        val selected = index == pagerState.currentPage
                        // The selected dot widens to 18dp while the others stay 7dp. Together with
                        // the 7dp height and the 999dp corner, this draws a pill for the current
                        // page and circles for the rest.
                        val width = if (selected) 18.dp else 7.dp
                        // Each dot captures its own loop index, so a tap animates the pager to
                        // that exact page.
                        Box(
                            modifier =
                                Modifier
                                    .height(7.dp)
                                    .width(width)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(
                                        if (selected) colors.textPrimary else colors.textMuted.copy(alpha = 0.35f),
                                    ).clickable { scope.launch { pagerState.animateScrollToPage(index) } },
                        )
                    }
                }
            }
        }
    }
}

/** 할인율·정가(취소선) + 할인가. large=true면 큰 제목 스타일, 아니면 본문 굵은 스타일. */
@Composable
fun MeetupPrice(
    originalPrice: Int,
    salePrice: Int,
    large: Boolean = true,
) {
    val colors = RecoversTheme.colors
    // The discount row appears only when pct is above zero. Otherwise only the sale price is
    // shown.
    val pct = discountPercent(originalPrice, salePrice)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (pct > 0) {
            // The large flag picks the style for the percentage and the struck-through original
            // price together, so both always share one size.
            val smallStyle = if (large) RecoversType.caption else RecoversType.small
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Text(
                    text = "$pct%",
                    color = colors.like,
                    style = smallStyle.copy(fontWeight = FontWeight.Bold),
                )
                Text(
                    text = priceText(originalPrice),
                    color = colors.textMuted,
                    style = smallStyle.copy(textDecoration = TextDecoration.LineThrough),
                )
            }
        }
        // The sale price is drawn in every case, whether or not there is a discount.
        Text(
            text = priceText(salePrice),
            color = colors.textPrimary,
            style = if (large) RecoversType.title.copy(fontSize = 24.sp) else RecoversType.bodyBold,
        )
    }
}

/** 모임(상품)에 발급 가능한 쿠폰 카드 목록. 쿠폰이 있을 때만 노출. */
@Composable
fun ClaimableCoupons(meetupId: String) {
    val container = LocalAppContainer.current
    // The key includes meetupId, so each meetup gets its own ViewModel in the store. Without it, a
    // second meetup under the same owner would reuse the first one's instance and coupons. The
    // factory runs only when no instance exists for that key.
    val model: ClaimableCouponsViewModel =
        viewModel(
            key = "claimable-$meetupId",
            factory =
                viewModelFactory {
                    initializer {
                        ClaimableCouponsViewModel(
                            container,
                            meetupId,
                        )
                    }
                },
        )
    // Both flows are collected only while the lifecycle is at least started, so updates arriving
    // in the background are not drawn until the screen returns.
    val state by model.coupons.collectAsStateWithLifecycle()
    val claiming by model.claiming.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors
    val toast = rememberToast()
    // The toast messages are resolved here during composition because the claim callback runs
    // outside composition, where stringResource cannot be called.
    val claimDoneMsg = stringResource(R.string.coupons_claimDone)
    val claimFailedMsg = stringResource(R.string.coupons_claimFailed)
    when (val s = state) {
        // While loading, nothing is drawn, so the section does not flash a placeholder.
        UiState.Loading -> Unit
        is UiState.Error ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.coupons_claimableFailed),
                    color = colors.textSoft,
                    style = RecoversType.caption,
                    modifier = Modifier.weight(1f),
                )
                // Retry calls model.load again. The result arrives through the same coupons flow
                // this when reads.
                OutlinedButton(onClick = model::load) { Text(stringResource(R.string.common_retry)) }
            }
        is UiState.Data -> {
            // An empty list draws nothing, not even the title, so the section only appears when
            // there is at least one coupon.
            if (s.value.isNotEmpty()) {
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = stringResource(R.string.coupons_claimableTitle),
                        color = colors.textPrimary,
                        style = RecoversType.heading.copy(fontWeight = FontWeight.Bold),
                    )
                    s.value.forEach { c: ClaimableCoupon ->
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(Dimens.corner))
                                    .background(colors.brandSoft.copy(alpha = 0.5f))
                                    .border(
                                        1.dp,
                                        colors.brand.copy(alpha = 0.4f),
                                        RoundedCornerShape(Dimens.corner),
                                    ).padding(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                Text(
                                    c.coupon.name,
                                    color = colors.textPrimary,
                                    style = RecoversType.bodyBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // This line joins the coupon's discount wording with the amount it
                                // takes off, which gets a leading minus sign.
                                Text(
                                    "${discountText(c.coupon)} · -${priceText(c.discountKrw)}",
                                    color = colors.textSoft,
                                    style = RecoversType.caption,
                                )
                            }
                            // A coupon already claimed shows a plain label instead of a button, so
                            // it cannot be claimed twice from this row.
                            if (c.claimed) {
                                Text(
                                    stringResource(R.string.coupons_claimed),
                                    color = colors.textMuted,
                                    style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
                                )
                            } else {
                                // The model has one claiming flag, so while any claim is running
                                // every claim button is disabled, not just the one tapped. The
                                // callback's ok value picks the done or failed toast.
                                OutlinedButton(
                                    onClick = {
                                        model.claim(c.coupon.id) { ok ->
                                            toast(if (ok) claimDoneMsg else claimFailedMsg)
                                        }
                                    },
                                    enabled = !claiming,
                                    modifier = Modifier.testTag("couponClaim"),
                                ) { Text(stringResource(R.string.coupons_claim)) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 쿠폰 할인 표기: 정액, 또는 정률(최대 할인 금액이 있으면 상한 포함). */
@Composable
fun discountText(coupon: CouponBrief): String =
    if (coupon.discountType == DiscountType.Fixed) {
        // For the Fixed type, discountValue is formatted as a won amount. Any other type treats
        // discountValue as a percentage.
        stringResource(R.string.coupons_fixedOff, formatKrw(coupon.discountValue))
    } else {
        // When maxDiscountKrw is present, the capped wording includes it formatted as won. When it
        // is null, the elvis falls back to the uncapped percent text.
        coupon.maxDiscountKrw?.let {
            stringResource(R.string.coupons_percentOffCapped, coupon.discountValue, formatKrw(it))
        } ?: stringResource(R.string.coupons_percentOff, coupon.discountValue)
    }

package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * 클레임 가능한 쿠폰: 쿠폰 + 할인액(원) + 클레임 여부.
 */
@Serializable
data class ClaimableCoupon(
    val coupon: CouponBrief,
    val discountKrw: Int,
    val claimed: Boolean,
)

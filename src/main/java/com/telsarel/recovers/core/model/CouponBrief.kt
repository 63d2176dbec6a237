package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/** 쿠폰. */
@Serializable
public data class CouponBrief(
    val id: String,
    val code: String,
    val name: String,
    val description: String,
    val discountType: DiscountType,
    val discountValue: Int,
    val maxDiscountKrw: Int?,
    val minOrderKrw: Int,
    val validFrom: String,
    val validUntil: String,
    val scope: CouponScope,
    val productKind: String?,
)

/*
 * Sale states whose code field repeats each @SerialName string, so the wire value is also readable
 * as a plain property.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 販売状態. */
@Serializable
enum class SaleState(val code: String) {
    @SerialName("before_sale") BeforeSale("before_sale"),
    @SerialName("open") Open("open"),
    @SerialName("closing_soon") ClosingSoon("closing_soon"),
    @SerialName("sold_out") SoldOut("sold_out"),
    @SerialName("sale_ended") SaleEnded("sale_ended"),
    @SerialName("ended") Ended("ended"),
    /**
     * The semicolon ends the constant list so the isBuyable member can follow.
     */
    @SerialName("cancelled") Cancelled("cancelled");

    /** True only for states a buyer can actually purchase. */
    val isBuyable: Boolean get() = this == Open || this == ClosingSoon
}

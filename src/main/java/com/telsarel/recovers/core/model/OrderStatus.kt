package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Order lifecycle status. Each entry carries the wire [code] it is
 * serialized as.
 */
@Serializable
enum class OrderStatus(val code: String) {
    /**
     * Each SerialName must equal its code argument; change both together, or the serialized label
     * and code will disagree.
     */
    @SerialName("held") Held("held"),

    @SerialName("pending_payment") PendingPayment("pending_payment"),

    @SerialName("paid") Paid("paid"),

    @SerialName("hold_expired") HoldExpired("hold_expired"),

    @SerialName("payment_failed") PaymentFailed("payment_failed"),

    /**
     * Unlike Cancelled and Refunded, this counts as live in isLive.
     */
    @SerialName("cancel_requested") CancelRequested("cancel_requested"),

    @SerialName("refunded") Refunded("refunded"),

    @SerialName("cancelled") Cancelled("cancelled");

    /** Whether this order is still live: held, awaiting payment, paid, or
     *  with a cancellation requested but not yet resolved. */
    val isLive: Boolean
        get() = this == Held || this == PendingPayment || this == Paid || this == CancelRequested
}

package com.telsarel.recovers.core.model

/** 할인율 — truncated percent, 0 when there's no discount. */
fun discountPercent(listPriceKrw: Int, priceKrw: Int): Int =
    if (listPriceKrw > 0 && priceKrw < listPriceKrw) (listPriceKrw - priceKrw) * 100 / listPriceKrw else 0

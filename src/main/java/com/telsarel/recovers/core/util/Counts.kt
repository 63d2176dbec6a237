package com.telsarel.recovers.core.util

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

// 카운트 포맷. 한국식 단위(만·억)를 쓴다.
// 반올림은 RoundingMode.HALF_UP으로 고정한다. 소수점 이하가 없으면 "1.0만" 같은 꼴이
// 되지 않게 패턴으로 한 자리까지만 표시한다.

private val plain = NumberFormat.getIntegerInstance(Locale.KOREA)

private val oneDecimal = DecimalFormat("0.#", DecimalFormatSymbols(Locale.KOREA)).apply {
    roundingMode = RoundingMode.HALF_UP
}

/** `1234 → "1,234"`, `8_730 → "8,730"`, `12_300 → "1.2만"`, `128_000_000 → "1.3억"`. */
fun formatCount(count: Int): String = when {
    // Double division keeps the fraction: 128_000_000 / 1e8 = 1.28, shown as "1.3억".
    // From 99_999_500 up, 만 would round to "10000만", so those counts read "1억".
    count >= 99_999_500 -> "${oneDecimal.format(count / 100_000_000.0)}억"
    count >= 10_000 -> "${oneDecimal.format(count / 10_000.0)}만"
    else -> plain.format(count)
}

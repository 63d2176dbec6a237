package com.telsarel.recovers.core.util

import java.text.NumberFormat
import java.util.Locale

/**
 * Korean grouping by thousands: 1234567 becomes "1,234,567".
 */
private val won: NumberFormat = NumberFormat.getIntegerInstance(Locale.KOREA)

/** ₩ amount to a Korean-locale number string. */
fun formatKrw(amount: Int): String = won.format(amount)

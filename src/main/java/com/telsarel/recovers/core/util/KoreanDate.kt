package com.telsarel.recovers.core.util

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Presentation formatting for KST (Asia/Seoul). Pure java.time; the formatted
 * strings are Korean copy.
 */
object KoreanDate {

    private val seoul: ZoneId = ZoneId.of("Asia/Seoul")
    /**
     * withZone lets these formatters format an Instant directly.
     */
    private val dayFormat = DateTimeFormatter.ofPattern("yyyy. MM. dd").withZone(seoul)
    private val dayTimeFormat = DateTimeFormatter.ofPattern("yyyy. MM. dd HH:mm").withZone(seoul)
    private val isoDayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(seoul)
    private val weekdays = listOf("월", "화", "수", "목", "금", "토", "일") // indexed by ISO-1

    /**
     * Throws on malformed input, and day, dayTime, dayRange, countdown and ago pass that on.
     */
    fun parse(rfc3339: String): Instant = Instant.parse(rfc3339)

    /** `yyyy. MM. dd` in Asia/Seoul. */
    fun day(rfc3339: String): String = dayFormat.format(parse(rfc3339))

    /** `yyyy. MM. dd HH:mm` in Asia/Seoul. */
    fun dayTime(rfc3339: String): String = dayTimeFormat.format(parse(rfc3339))

    /** `yyyy-MM-dd` in Asia/Seoul. */
    fun isoDay(instant: Instant): String = isoDayFormat.format(instant)

    fun year(instant: Instant): Int = instant.atZone(seoul).year

    /** `M월 d일` from an `yyyy-MM-dd`, or null if it is unparseable. */
    fun monthDay(isoDay: String): String? {
        val date = runCatching { LocalDate.parse(isoDay) }.getOrNull() ?: return null
        return "${date.monthValue}월 ${date.dayOfMonth}일"
    }

    /** `isoDay` + [days] calendar days, null if `isoDay` is unparseable. */
    fun addDays(isoDay: String, days: Long): String? =
        runCatching { LocalDate.parse(isoDay).plusDays(days).toString() }.getOrNull()

    /** Today's `yyyy-MM-dd` in Asia/Seoul. */
    fun today(): String = isoDay(Instant.now())

    /** `yyyy. MM. dd (요일)` in Asia/Seoul. */
    fun dayWithWeekday(instant: Instant): String {
        val d = instant.atZone(seoul)
        // dayOfWeek.value runs 1 (Monday) to 7 (Sunday); minus 1 indexes weekdays.
        return "${dayFormat.format(instant)} (${weekdays[d.dayOfWeek.value - 1]})"
    }

    /** `HH:mm` in Asia/Seoul. */
    fun time(instant: Instant): String = timeFormat.format(instant)

    /**
     * Initialized with the object, before any call to time().
     */
    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm").withZone(seoul)

    /**
     * Readable window: same Asia/Seoul day → `yyyy. MM. dd (요일) HH:mm–HH:mm`;
     * spanning days → `… – yyyy. MM. dd (요일) HH:mm`.
     */
    fun dayRange(startRfc3339: String, endRfc3339: String): String {
        val start = parse(startRfc3339)
        val end = parse(endRfc3339)
        // Compares Seoul calendar days, so 23:30 to 00:30 KST spans two days.
        val sameDay = isoDay(start) == isoDay(end)
        return if (sameDay) {
            "${dayWithWeekday(start)} ${time(start)}–${time(end)}"
        } else {
            "${dayWithWeekday(start)} ${time(start)} – ${dayWithWeekday(end)} ${time(end)}"
        }
    }

    /** What the countdown pill shows. */
    sealed interface Countdown {
        data object Past : Countdown
        data class Days(val n: Int) : Countdown
        data class Hours(val hours: Int, val minutes: Int) : Countdown
        data class Minutes(val n: Int) : Countdown
    }

    /**
     * diff<=0 → past; ≥1d → N일; ≥1h → N시간 M분; else N분; sub-minute reads as 1분.
     */
    fun countdown(rfc3339: String, now: Instant = Instant.now()): Countdown {
        // Duration.seconds drops the fraction, so a target 0.5s ahead gives 0 and reads as Past.
        val diff = java.time.Duration.between(now, parse(rfc3339)).seconds
        return when {
            diff <= 0 -> Countdown.Past
            // Whole days, floored: 90,000s gives 1.
            diff >= 86_400 -> Countdown.Days((diff / 86_400).toInt())
            // Remainder minutes: 5,430s gives 1 hour and (5,430 % 3,600) / 60 = 30 minutes.
            diff >= 3_600 -> Countdown.Hours((diff / 3_600).toInt(), ((diff % 3_600) / 60).toInt())
            else -> Countdown.Minutes(maxOf(1, diff / 60).toInt())
        }
    }

    /** What the "updated …" label shows. */
    sealed interface Ago {
        data object JustNow : Ago
        data class Minutes(val n: Int) : Ago
        data class Hours(val n: Int) : Ago
        data class Days(val n: Int) : Ago
        data class Day(val day: String) : Ago
    }

    /**
     * <1m 방금, <1h N분, <1d N시간, <1w N일, else the date. Future timestamps
     * clamp to 0 (「방금」).
     */
    fun ago(rfc3339: String, now: Instant = Instant.now()): Ago {
        val then = parse(rfc3339)
        // Clamping keeps a future timestamp from going negative, so it shows JustNow.
        val sec = maxOf(0L, java.time.Duration.between(then, now).seconds)
        return when {
            sec < 60 -> Ago.JustNow
            sec < 3_600 -> Ago.Minutes((sec / 60).toInt())
            sec < 86_400 -> Ago.Hours((sec / 3_600).toInt())
            // 604,800s is seven days; from then on the Seoul date is shown.
            sec < 604_800 -> Ago.Days((sec / 86_400).toInt())
            else -> Ago.Day(day(rfc3339))
        }
    }
}

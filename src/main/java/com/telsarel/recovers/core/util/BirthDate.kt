package com.telsarel.recovers.core.util

import java.time.Instant
import java.time.YearMonth

/**
 * 생년월일 표시·입력을 위한 공용 로직.
 * 선택 가능한 연도는 (현재 연도 - 14)년부터 1920년까지 내림차순이다.
 */
object BirthDate {

    /** 표시 단위. 전체 날짜(Date)와 연도만 있는 경우(Year)를 종류로 구분한다. */
    sealed interface Display {
        data class Date(val text: String) : Display
        data class Year(val year: Int) : Display
    }

    /** ISO 날짜 → `Display.Date`, 날짜가 없거나 읽을 수 없으면 연도 → `Display.Year`, 둘 다 없으면 null. */
    fun display(date: String?, year: Int?): Display? {
        date?.let { parts(it) }?.let { (y, m, d) -> return Display.Date("%04d. %02d. %02d".format(y, m, d)) }
        if (year != null) return Display.Year(year)
        return null
    }

    /**
     * Newest first: if KoreanDate.year(now) is 2030, the list runs 2016, 2015, … 1920.
     */
    fun years(now: Instant): List<Int> = (KoreanDate.year(now) - 14 downTo 1920).toList()

    /**
     * Leap years count: (2024, 2) gives 29.
     */
    fun days(year: Int, month: Int): Int = YearMonth.of(year, month).lengthOfMonth()

    fun iso(year: Int, month: Int, day: Int): String = "%04d-%02d-%02d".format(year, month, day)

    fun parts(date: String): Triple<Int, Int, Int>? {
        // Non-numeric pieces are dropped, so "2024-xx-05" leaves two numbers and yields null;
        // values aren't range-checked.
        val p = date.split("-").mapNotNull { it.toIntOrNull() }
        return if (p.size == 3) Triple(p[0], p[1], p[2]) else null
    }
}
